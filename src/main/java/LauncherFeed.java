/*
 * Reads the vendor's launcher feed and reports ad impressions. fetch loads a feed address as UTF-8
 * properties, refusing any status but 200 and any body longer than the caller's limit.
 * impressionKey names an impression by its adView value, so a launcher counts each one once;
 * impression sends the tracking request in the background and ignores its outcome.
 */
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Properties;

final class LauncherFeed {
  private static final HttpClient CLIENT = HttpClient.newBuilder()
      .connectTimeout(Duration.ofSeconds(10)).build();

  private LauncherFeed() {
  }

  static Properties fetch(String url, int limit) throws IOException, InterruptedException {
    var request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(20)).build();
    var response = CLIENT.send(request, HttpResponse.BodyHandlers.ofInputStream());
    try (var body = response.body()) {
      if (response.statusCode() != 200) {
        throw new IOException("Feed answered HTTP " + response.statusCode());
      }
      // One byte past the limit is enough to tell that the body is too long.
      var bytes = body.readNBytes(limit + 1);
      if (bytes.length > limit) {
        throw new IOException("Feed is longer than " + limit + " bytes");
      }
      var properties = new Properties();
      properties.load(new StringReader(new String(bytes, StandardCharsets.UTF_8)));
      return properties;
    }
  }

  static String impressionKey(String url) {
    var query = URI.create(url).getRawQuery();
    for (var parameter : query == null ? new String[0] : query.split("&")) {
      if (parameter.startsWith("adView=")) {
        return parameter.substring("adView=".length());
      }
    }
    return url;
  }

  static void impression(String url) {
    var request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(20)).build();
    CLIENT.sendAsync(request, HttpResponse.BodyHandlers.discarding()).exceptionally(failure -> null);
  }
}
