/*
 * Runs the device sign-in against a local forum whose address goes into the arclight.forum
 * property, so ForumIdentity's requests reach it. The device endpoint hands out a fixed code with
 * a zero interval, and the token endpoint plays a scripted list of answers. The profile and revoke
 * endpoints record what they receive for the asserts. Every test stops its forum in finally, which
 * also clears the property.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The forum sign-in through the device authorization grant against a local forum. */
class ForumTest {
  /** A forum whose token endpoint answers a scripted queue, then authorization_pending. */
  private static final class Forum {
    /**
     * Handler threads take from the script and record requests. The deque is therefore read under
     * its own lock, and the lists are copy-on-write so the test thread can read them afterwards.
     */
    final Deque<String> script = new ArrayDeque<>();
    final List<String> polls = new CopyOnWriteArrayList<>();
    final List<String> revokes = new CopyOnWriteArrayList<>();
    final List<String> bearers = new CopyOnWriteArrayList<>();
    final HttpServer server;

    Forum(long expiresIn, String... answers) throws IOException {
      script.addAll(List.of(answers));
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      // An interval of 0 lets await poll without sleeping until a slow_down adds five seconds to
      // the wait.
      server.createContext("/oauth/device", exchange -> answer(exchange, 200, new JSONObject()
          .put("device_code", "dev-42").put("user_code", "WDJB-MJHT")
          .put("verification_uri", "http://forum.test/device")
          .put("verification_uri_complete", "http://forum.test/device?user_code=WDJB-MJHT")
          .put("interval", 0).put("expires_in", expiresIn)));
      server.createContext("/oauth/token", exchange -> {
        polls.add(body(exchange));
        String next;
        synchronized (script) {
          next = script.isEmpty() ? "authorization_pending" : script.poll();
        }
        if (next.equals("token")) {
          // The space and slash in the token check that it goes raw into the Bearer header but
          // form-encoded into the revoke body.
          answer(exchange, 200, new JSONObject().put("access_token", "tok en/1"));
        } else {
          answer(exchange, 400, new JSONObject().put("error", next));
        }
      });
      server.createContext("/api/core/me", exchange -> {
        bearers.add(exchange.getRequestHeaders().getFirst("Authorization"));
        answer(exchange, 200, new JSONObject().put("name", "Ada"));
      });
      server.createContext("/oauth/revoke", exchange -> {
        revokes.add(body(exchange));
        answer(exchange, 200, new JSONObject());
      });
      server.start();
      System.setProperty("arclight.forum", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    void stop() {
      server.stop(0);
      System.clearProperty("arclight.forum");
    }

    private static String body(HttpExchange exchange) throws IOException {
      return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, JSONObject json) throws IOException {
      var bytes = json.toString().getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      exchange.sendResponseHeaders(status, bytes.length);
      try (var out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    }
  }

  @Test
  void approvedSignInReadsNameAndSignsOut() throws Exception {
    // With this script the first two polls wait 0 seconds and slow_down raises the wait to 5. The
    // third poll, after a five-second sleep, gets the token, so exactly three polls are made.
    var forum = new Forum(600, "authorization_pending", "slow_down", "token");
    try {
      var request = ForumIdentity.request();
      assertEquals("WDJB-MJHT", request.displayCode());
      assertEquals("http://forum.test/device?user_code=WDJB-MJHT", request.browserUrl().toString());
      var identity = request.await();
      assertEquals("Ada", identity.name());
      assertEquals(3, forum.polls.size());
      var poll = forum.polls.get(2);
      assertTrue(poll.contains("grant_type=urn%3Aietf%3Aparams%3Aoauth%3Agrant-type%3Adevice_code"), poll);
      assertTrue(poll.contains("device_code=dev-42"), poll);
      assertEquals(List.of("Bearer tok en/1"), forum.bearers);
      identity.signOut();
      assertEquals(1, forum.revokes.size());
      assertTrue(forum.revokes.get(0).contains("token=tok+en%2F1"), forum.revokes.get(0));
    } finally {
      forum.stop();
    }
  }

  @Test
  void refusalAndExpiryFail() throws Exception {
    var refused = new Forum(600, "access_denied");
    try {
      var error = assertThrows(IOException.class, () -> ForumIdentity.request().await());
      assertTrue(error.getMessage().contains("access_denied"), error.getMessage());
    } finally {
      refused.stop();
    }
    // An expires_in of 0 puts the deadline at the moment of the request. The empty script keeps
    // answering authorization_pending, so await keeps polling until the clock passes the deadline
    // and then fails as expired.
    var expired = new Forum(0);
    try {
      var error = assertThrows(IOException.class, () -> ForumIdentity.request().await());
      assertTrue(error.getMessage().contains("expired"), error.getMessage());
    } finally {
      expired.stop();
    }
  }
}
