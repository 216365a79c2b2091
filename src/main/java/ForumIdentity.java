/*
 * Signs the launcher in to the community forum with the OAuth 2.0 device authorization grant
 * (RFC 8628). request asks the forum for a device code and the code the user checks in the
 * browser; await polls the token endpoint until the user approves, waiting longer after slow_down,
 * and fails on refusal, expiry or interruption. The access token then reads the forum name, and
 * signOut revokes it. The forum is https://arclight.example unless the arclight.forum system
 * property names another address.
 */
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;

final class ForumIdentity {
  private static final String CLIENT_ID = "arclight-cs-launcher";
  private static final HttpClient CLIENT = HttpClient.newBuilder()
      .connectTimeout(Duration.ofSeconds(10)).build();
  private final String name;
  private final String token;

  private ForumIdentity(String name, String token) {
    this.name = name;
    this.token = token;
  }

  /**
   * A sign-in the user still has to approve in the browser.
   */
  static final class Request {
    private final String deviceCode;
    private final String userCode;
    private final URI browserUrl;
    private final long interval;
    private final long expires;

    private Request(JSONObject reply) {
      deviceCode = reply.getString("device_code");
      userCode = reply.getString("user_code");
      // The complete address carries the code, so the user need not type it.
      browserUrl = URI.create(reply.optString("verification_uri_complete",
          reply.getString("verification_uri")));
      interval = reply.optLong("interval", 5);
      expires = System.currentTimeMillis() + reply.getLong("expires_in") * 1000;
    }

    String displayCode() {
      return userCode;
    }

    URI browserUrl() {
      return browserUrl;
    }

    ForumIdentity await() throws IOException, InterruptedException {
      long wait = interval;
      while (true) {
        Thread.sleep(wait * 1000);
        if (System.currentTimeMillis() > expires) {
          throw new IOException("Sign-in expired");
        }
        var response = post("/oauth/token", Map.of("grant_type",
            "urn:ietf:params:oauth:grant-type:device_code", "device_code", deviceCode,
            "client_id", CLIENT_ID));
        var reply = new JSONObject(response.body());
        if (response.statusCode() == 200) {
          var token = reply.getString("access_token");
          var me = CLIENT.send(HttpRequest.newBuilder(forum("/api/core/me"))
              .header("Authorization", "Bearer " + token).timeout(Duration.ofSeconds(20)).build(),
              HttpResponse.BodyHandlers.ofString());
          if (me.statusCode() != 200) {
            throw new IOException("Forum profile answered HTTP " + me.statusCode());
          }
          return new ForumIdentity(new JSONObject(me.body()).getString("name"), token);
        }
        switch (reply.optString("error")) {
          case "authorization_pending" -> {
          }
          case "slow_down" -> wait += 5;
          default -> throw new IOException("Sign-in refused: " + reply.optString("error"));
        }
      }
    }
  }

  static Request request() throws IOException, InterruptedException {
    var response = post("/oauth/device", Map.of("client_id", CLIENT_ID));
    if (response.statusCode() != 200) {
      throw new IOException("Forum answered HTTP " + response.statusCode());
    }
    return new Request(new JSONObject(response.body()));
  }

  String name() {
    return name;
  }

  void signOut() throws IOException {
    try {
      var response = post("/oauth/revoke", Map.of("token", token, "client_id", CLIENT_ID));
      if (response.statusCode() != 200) {
        throw new IOException("Forum answered HTTP " + response.statusCode());
      }
    } catch (InterruptedException interrupted) {
      Thread.currentThread().interrupt();
      throw new IOException("Sign-out interrupted", interrupted);
    }
  }

  private static URI forum(String path) {
    return URI.create(System.getProperty("arclight.forum", "https://arclight.example") + path);
  }

  private static HttpResponse<String> post(String path, Map<String, String> form)
      throws IOException, InterruptedException {
    var body = form.entrySet().stream().map(entry -> entry.getKey() + "="
        + URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
    return CLIENT.send(HttpRequest.newBuilder(forum(path)).timeout(Duration.ofSeconds(20))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
  }
}
