/*
 * Stand-in for the ad vendor's web server (vendor.example) and the community forum's sign-in
 * (arclight.example); neither is the real service. One HTTPS server on this machine:
 *   GET  /launcher-builder/?sponsored=1&sponsoredGame=<game>  stubs/feeds/<game>.properties, or 404
 *   GET  /launcher-builder/packs/<file>.zip                   stubs/packs/<file>.zip with ETag and Range
 *                                                             (deeper paths under packs/ get 404)
 *   POST /oauth/device, POST /oauth/token, GET /api/core/me, POST /oauth/revoke  device sign-in
 *   GET  /device?user_code=<code>                             approves that code (refuse=1 refuses)
 * Every request is appended with its answer's status to the log file named by VENDOR_LOG (default:
 * vendor.log in the system temp folder), so impressions (adView) and clicks (adClick) can be seen.
 *
 *   java stubs/VendorServer.java <keystore.p12> <password> <forum name> [port, default 443]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VendorServer {
  private static final Path STUBS = Path.of(System.getProperty("user.dir"), "stubs");
  private static final Path LOG = Path.of(System.getenv().getOrDefault("VENDOR_LOG",
      Path.of(System.getProperty("java.io.tmpdir"), "vendor.log").toString()));
  private static final SecureRandom RANDOM = new SecureRandom();
  /** Device code → its state: "pending", "approved" or "refused". */
  private static final Map<String, String> DEVICES = new ConcurrentHashMap<>();
  private static final Map<String, String> USER_CODES = new ConcurrentHashMap<>();
  private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
  private static String forumName;

  public static void main(String[] args) throws Exception {
    forumName = args[2];
    var keys = KeyStore.getInstance("PKCS12");
    try (var input = new FileInputStream(args[0])) {
      keys.load(input, args[1].toCharArray());
    }
    var managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, args[1].toCharArray());
    var tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;
    var server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", VendorServer::handle);
    server.start();
    System.out.println("Vendor and forum stand-in on https://127.0.0.1:" + port + ", log " + LOG);
  }

  private static void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      var path = exchange.getRequestURI().getPath();
      var query = query(exchange.getRequestURI().getRawQuery());
      var body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      var form = query(body);
      if (path.matches("/launcher-builder/packs/[^/]+")) {
        pack(exchange, STUBS.resolve("packs").resolve(Path.of(path).getFileName().toString()));
      } else if (path.equals("/launcher-builder/") && query.containsKey("sponsoredGame")) {
        var feed = STUBS.resolve("feeds").resolve(query.get("sponsoredGame").replaceAll("[^a-z0-9]", "") + ".properties");
        if (Files.isRegularFile(feed)) {
          send(exchange, 200, "text/plain; charset=utf-8", Files.readString(feed));
        } else {
          send(exchange, 404, "text/plain", "No feed for this game");
        }
      } else if (path.equals("/launcher-builder/")) {
        send(exchange, 200, "text/html; charset=utf-8", "<p>Launcher builder stand-in</p>");
      } else if (path.equals("/oauth/device")) {
        // The reply announces expires_in 600 and interval 5, but in this stub a code never expires
        // and polling speed is never checked. A server following the OAuth 2.0 device
        // authorization grant answers expired_token once that lifetime has passed, and slow_down
        // to a client that polls too fast.
        var device = code(20);
        var user = code(4) + "-" + code(4);
        DEVICES.put(device, "pending");
        USER_CODES.put(user, device);
        var page = "https://arclight.example/device";
        send(exchange, 200, "application/json", "{\"device_code\":\"" + device + "\",\"user_code\":\""
            + user + "\",\"verification_uri\":\"" + page + "\",\"verification_uri_complete\":\""
            + page + "?user_code=" + user + "\",\"interval\":5,\"expires_in\":600}");
      } else if (path.equals("/device")) {
        var device = USER_CODES.remove(query.getOrDefault("user_code", ""));
        if (device == null) {
          send(exchange, 404, "text/html; charset=utf-8", "<p>Unknown or used code</p>");
        } else {
          boolean refuse = "1".equals(query.get("refuse"));
          DEVICES.put(device, refuse ? "refused" : "approved");
          send(exchange, 200, "text/html; charset=utf-8", refuse ? "<p>Sign-in refused</p>"
              : "<p>Signed in as " + forumName + "; you can go back to the launcher.</p>");
        }
      } else if (path.equals("/oauth/token")) {
        // Only device_code is read here; grant_type, which the device grant requires at the token
        // endpoint, and any client identification are ignored by this stub.
        var state = DEVICES.get(form.getOrDefault("device_code", ""));
        if ("approved".equals(state)) {
          DEVICES.remove(form.get("device_code"));
          var token = code(32);
          TOKENS.put(token, forumName);
          send(exchange, 200, "application/json", "{\"access_token\":\"" + token
              + "\",\"token_type\":\"Bearer\"}");
        } else {
          send(exchange, 400, "application/json", "{\"error\":\"" + (state == null ? "invalid_grant"
              : state.equals("refused") ? "access_denied" : "authorization_pending") + "\"}");
        }
      } else if (path.equals("/api/core/me")) {
        var name = TOKENS.get(exchange.getRequestHeaders().getFirst("Authorization") == null ? ""
            : exchange.getRequestHeaders().getFirst("Authorization").replaceFirst("^Bearer ", ""));
        if (name == null) {
          send(exchange, 401, "application/json", "{\"error\":\"invalid_token\"}");
        } else {
          send(exchange, 200, "application/json", "{\"name\":\""
              + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
        }
      } else if (path.equals("/oauth/revoke")) {
        TOKENS.remove(form.getOrDefault("token", ""));
        send(exchange, 200, "application/json", "{}");
      } else {
        send(exchange, 404, "text/plain", "Not found");
      }
    } finally {
      Files.writeString(LOG, exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
          + exchange.getResponseCode() + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE,
          StandardOpenOption.APPEND);
    }
  }

  /** Serves a pack whole, or from a "bytes=N-" offset when If-Range holds its ETag. */
  private static void pack(HttpExchange exchange, Path file) throws IOException {
    if (!Files.isRegularFile(file)) {
      send(exchange, 404, "text/plain", "No such pack");
      return;
    }
    byte[] data = Files.readAllBytes(file);
    String etag;
    try {
      etag = "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)) + "\"";
    } catch (java.security.NoSuchAlgorithmException impossible) {
      throw new IOException(impossible);
    }
    var headers = exchange.getResponseHeaders();
    headers.set("ETag", etag);
    headers.set("Accept-Ranges", "bytes");
    headers.set("Content-Type", "application/zip");
    var range = exchange.getRequestHeaders().getFirst("Range");
    var ifRange = exchange.getRequestHeaders().getFirst("If-Range");
    int offset = 0;
    if (range != null && range.matches("bytes=\\d+-") && (ifRange == null || ifRange.equals(etag))) {
      offset = Integer.parseInt(range.substring(6, range.length() - 1));
    }
    if (offset > 0 && offset < data.length) {
      headers.set("Content-Range", "bytes " + offset + "-" + (data.length - 1) + "/" + data.length);
      exchange.sendResponseHeaders(206, data.length - offset);
      exchange.getResponseBody().write(data, offset, data.length - offset);
    } else {
      exchange.sendResponseHeaders(200, data.length);
      exchange.getResponseBody().write(data);
    }
  }

  private static void send(HttpExchange exchange, int status, String type, String body)
      throws IOException {
    byte[] data = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, data.length);
    exchange.getResponseBody().write(data);
  }

  private static Map<String, String> query(String raw) {
    var values = new HashMap<String, String>();
    if (raw == null || raw.isEmpty()) return values;
    for (var pair : raw.split("&")) {
      int equals = pair.indexOf('=');
      if (equals > 0) {
        values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
      }
    }
    return values;
  }

  private static String code(int length) {
    var letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    var result = new StringBuilder();
    for (int i = 0; i < length; i++) result.append(letters.charAt(RANDOM.nextInt(letters.length())));
    return result.toString();
  }
}
