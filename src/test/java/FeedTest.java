/*
 * Tests LauncherFeed against a local HTTP server started for each test. A feed of four sponsored
 * entries is fetched, checked against the byte limit and split per edition by CsPromotions.parse.
 * The impression key is checked with the adView parameter at either end of the query. Each test
 * stops its servers in finally.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The sponsored-server feed: loading over HTTP, its limits, and the per-edition parsing. */
class FeedTest {
  /**
   * Each entry writes keys sponsored.<index>.0 to .6, skipping 5: name, address, click link, view
   * link, category and the ends value. Entry 1 ends at 1 while the others end at 4000000000, and
   * the expected CS2 list leaves entry 1 out but keeps the DM entry.
   */
  private static final String FEED = String.join("\n",
      entry(0, "Main CS2", "127.0.0.1:27020", "CS2", 4_000_000_000L),
      entry(1, "Old CS2", "127.0.0.1:27021", "CS2", 1),
      entry(2, "Zürich DM", "127.0.0.1:27022", "DM", 4_000_000_000L),
      entry(3, "Classic", "127.0.0.1:27023", "GOLDSRC", 4_000_000_000L));

  @Test
  void feedIsLoadedAndSplitByEdition() throws Exception {
    var server = serve(200, FEED);
    try {
      var properties = LauncherFeed.fetch(url(server), 131_072);
      var cs2 = CsPromotions.parse(properties, CounterStrikeLauncher.Edition.CS2);
      assertEquals(List.of("Main CS2", "Zürich DM"), cs2.stream().map(CsPromotions.Ad::name).toList());
      assertEquals(List.of("127.0.0.1:27020", "127.0.0.1:27022"),
          cs2.stream().map(CsPromotions.Ad::address).toList());
      var goldSrc = CsPromotions.parse(properties, CounterStrikeLauncher.Edition.GOLDSRC);
      assertEquals(List.of("127.0.0.1:27023"), goldSrc.stream().map(CsPromotions.Ad::address).toList());
    } finally {
      server.stop(0);
    }
  }

  @Test
  void badAnswerOrLongBodyIsAnErrorAndViewsAreKeyedByOffer() throws Exception {
    var missing = serve(404, "");
    var feed = serve(200, FEED);
    try {
      assertThrows(IOException.class, () -> LauncherFeed.fetch(url(missing), 131_072));
      int length = FEED.getBytes(StandardCharsets.UTF_8).length;
      // The limit counts UTF-8 bytes, where ü takes two. Because fetch reads one byte past the
      // limit, a limit of exactly the length passes and one less fails. The name read back also
      // shows that the body is decoded as UTF-8.
      assertEquals("Zürich DM", LauncherFeed.fetch(url(feed), length).getProperty("sponsored.2.0"));
      assertThrows(IOException.class, () -> LauncherFeed.fetch(url(feed), length - 1));
    } finally {
      missing.stop(0);
      feed.stop(0);
    }
    assertEquals("cs2-dm",
        LauncherFeed.impressionKey("https://vendor.example/launcher-builder/?a=1&adView=cs2-dm"));
    assertEquals("cs2-dm",
        LauncherFeed.impressionKey("https://vendor.example/launcher-builder/?adView=cs2-dm&a=2"));
  }

  private static String entry(int index, String name, String address, String category, long ends) {
    var prefix = "sponsored." + index + ".";
    return prefix + "0=" + name + "\n" + prefix + "1=" + address + "\n"
        + prefix + "2=https://vendor.example/launcher-builder/?adClick=c" + index + "\n"
        + prefix + "3=https://vendor.example/launcher-builder/?adView=v" + index + "\n"
        + prefix + "4=" + category + "\n" + prefix + "6=" + ends;
  }

  private static HttpServer serve(int status, String body) throws IOException {
    // Port 0 takes any free port, which url reads back from the bound address.
    var server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    var bytes = body.getBytes(StandardCharsets.UTF_8);
    server.createContext("/", exchange -> {
      // A length of -1 tells the server that no body follows, which the empty 404 answer needs; 0
      // would announce a chunked body instead.
      exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    return server;
  }

  private static String url(HttpServer server) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/feed";
  }
}
