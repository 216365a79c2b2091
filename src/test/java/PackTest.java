/*
 * Drives CsPacks.download against a local HTTP server whose wrapper counts requests per path in
 * hits. The counts prove that a kept file is reused, that a missing primary falls back once, and
 * that a cut body is resumed with a Range request recorded in ranges. Packs are built from a small
 * zip with its own SHA-256 and size, so a failing case differs from a good pack only in the value
 * it changes. Files land in a fresh temporary directory for each test.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The CFG pack job against a local HTTP server: download, reuse, fallback, checks and resume. */
class PackTest {
  @TempDir Path directory;
  /**
   * Handlers run on server threads, so both records use concurrent collections.
   */
  private final Map<String, Integer> hits = new ConcurrentHashMap<>();
  private final List<String> ranges = new CopyOnWriteArrayList<>();

  @Test
  void packIsDownloadedThenReused() throws Exception {
    var zip = zip("autoexec.cfg");
    var server = serve(files(Map.of("/pack.zip", zip)));
    try {
      var pack = pack(url(server, "/pack.zip"), "", zip);
      var progress = new ArrayList<Integer>();
      var file = CsPacks.download(pack, directory, progress::add);
      assertEquals(directory, file.getParent());
      assertTrue(file.getFileName().toString().endsWith(".zip"));
      assertArrayEquals(zip, Files.readAllBytes(file));
      assertEquals(100, progress.get(progress.size() - 1));
      // The second call returns the same file without a new request, as hits still shows one.
      assertEquals(file, CsPacks.download(pack, directory, value -> { }));
      assertEquals(Map.of("/pack.zip", 1), hits);
    } finally {
      server.stop(0);
    }
  }

  @Test
  void fallbackServesWhenPrimaryIsMissing() throws Exception {
    var zip = zip("autoexec.cfg");
    var server = serve(files(Map.of("/pack.zip", zip)));
    try {
      var pack = pack(url(server, "/missing.zip"), url(server, "/pack.zip"), zip);
      assertArrayEquals(zip, Files.readAllBytes(CsPacks.download(pack, directory, value -> { })));
      assertEquals(Map.of("/missing.zip", 1, "/pack.zip", 1), hits);
    } finally {
      server.stop(0);
    }
  }

  @Test
  void badPacksFailAndLeaveNothing() throws Exception {
    var zip = zip("autoexec.cfg");
    var readme = zip("readme.txt");
    var server = serve(files(Map.of("/pack.zip", zip, "/readme.zip", readme)));
    try {
      var good = pack(url(server, "/pack.zip"), "", zip);
      // Sixty-four zeros form a well-formed hex digest that matches nothing, and size plus one
      // disagrees with the bytes served. The server answers correctly in both cases, so only the
      // pack's own checks can fail.
      var wrongDigest = new DesktopProject.Pack("Aim", "", good.url(), "", "0".repeat(64), zip.length);
      var wrongSize = new DesktopProject.Pack("Aim", "", good.url(), "", good.sha256(), zip.length + 1);
      for (var pack : List.of(wrongDigest, wrongSize)) {
        assertThrows(IOException.class, () -> CsPacks.download(pack, directory, value -> { }));
      }
      var noCfg = assertThrows(IOException.class, () ->
          CsPacks.download(pack(url(server, "/readme.zip"), "", readme), directory, value -> { }));
      assertTrue(noCfg.getMessage().startsWith("No CFG"), noCfg.getMessage());
      // None of the three failures may leave a partial or rejected file behind.
      try (var left = Files.list(directory)) {
        assertEquals(List.of(), left.toList());
      }
    } finally {
      server.stop(0);
    }
  }

  @Test
  void cutDownloadResumesWithRange() throws Exception {
    var zip = zip("autoexec.cfg");
    int half = zip.length / 2;
    var server = serve(exchange -> {
      var range = exchange.getRequestHeaders().getFirst("Range");
      var ifRange = exchange.getRequestHeaders().getFirst("If-Range");
      exchange.getResponseHeaders().set("ETag", "\"v1\"");
      // The first request carries no Range, so it gets a 200 whose header promises the whole
      // length but whose body stops at half. The retry gets a 206 only if it sends Range with an
      // If-Range equal to the ETag from that first answer.
      if (range != null && "\"v1\"".equals(ifRange)) {
        ranges.add(range);
        // Range has the form bytes=N-, so cutting six characters in front and one behind leaves N;
        // for a half of 300, "bytes=300-" gives 300.
        int from = Integer.parseInt(range.substring(6, range.length() - 1));
        exchange.getResponseHeaders().set("Content-Range",
            "bytes " + from + "-" + (zip.length - 1) + "/" + zip.length);
        exchange.sendResponseHeaders(206, zip.length - from);
        exchange.getResponseBody().write(zip, from, zip.length - from);
        exchange.close();
      } else {
        exchange.sendResponseHeaders(200, zip.length);
        exchange.getResponseBody().write(zip, 0, half);
        exchange.getResponseBody().flush();
        exchange.close();
      }
    });
    try {
      var file = CsPacks.download(pack(url(server, "/pack.zip"), "", zip), directory, value -> { });
      assertArrayEquals(zip, Files.readAllBytes(file));
      assertEquals(List.of("bytes=" + half + "-"), ranges);
      assertEquals(Map.of("/pack.zip", 2), hits);
    } finally {
      server.stop(0);
    }
  }

  private HttpServer serve(HttpHandler handler) throws IOException {
    var server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      hits.merge(exchange.getRequestURI().getPath(), 1, Integer::sum);
      try {
        handler.handle(exchange);
      } catch (IOException cut) {
        exchange.close();
      }
    });
    server.start();
    return server;
  }

  private static HttpHandler files(Map<String, byte[]> files) {
    return exchange -> {
      var body = files.get(exchange.getRequestURI().getPath());
      if (body == null) {
        // A 404 with length -1 sends no body, which is how the primary address fails in the
        // fallback test.
        exchange.sendResponseHeaders(404, -1);
      } else {
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    };
  }

  private static String url(HttpServer server, String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private static DesktopProject.Pack pack(String url, String fallback, byte[] zip) throws Exception {
    // The digest and length come from the exact bytes the server sends, so the pack matches what
    // it downloads.
    var sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(zip));
    return new DesktopProject.Pack("Aim: v2", "Classic", url, fallback, sha, zip.length);
  }

  private static byte[] zip(String entry) throws IOException {
    var bytes = new ByteArrayOutputStream();
    try (var zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry(entry));
      // Every zip holds forty lines of the same bind. Only the entry name differs between the CFG
      // pack and the readme pack.
      zip.write("bind mouse1 +attack\n".repeat(40).getBytes(StandardCharsets.UTF_8));
      zip.closeEntry();
    }
    return bytes.toByteArray();
  }
}
