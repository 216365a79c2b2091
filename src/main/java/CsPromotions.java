/*
 * Loads sponsored server ads for one edition from a remote properties feed and turns them into Ad
 * records. fetch appends the edition's promotion game to the feed address and passes the loaded
 * properties to parse. parse reads numbered entries in order and keeps only those the edition
 * accepts that have not expired and whose click and view links pass trackingLink. Duplicates by
 * server endpoint are dropped.
 */
import java.io.IOException;
import java.net.URI;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

final class CsPromotions {
  static final URI PLANS = URI.create("https://vendor.example/launcher-builder/?services=1&offer=promotion");
  private static final String FEED = "https://vendor.example/launcher-builder/?sponsored=1&sponsoredGame=";

  /**
   * ends is a Unix time in seconds; active compares it with the current time on each call, so an
   * ad can expire after parsing.
   */
  record Ad(String name, String address, String category, URI project, URI impression, long ends) {
    boolean active() {
      return ends > Instant.now().getEpochSecond();
    }
  }

  private CsPromotions() {
  }

  static List<Ad> fetch(CounterStrikeLauncher.Edition edition)
      throws IOException, InterruptedException {
    return parse(LauncherFeed.fetch(FEED + edition.promotionGame, 131_072), edition);
  }

  static List<Ad> parse(Properties properties, CounterStrikeLauncher.Edition edition) {
    var result = new LinkedHashMap<String, Ad>();
    // Entries are numbered from 0 and read until the first missing name, at most 100 of them.
    for (int index = 0; index < 100; index++) {
      var prefix = "sponsored." + index + ".";
      var name = properties.getProperty(prefix + "0");
      if (name == null) {
        break;
      }
      var category = properties.getProperty(prefix + "4", "");
      if (!edition.accepts(category)) {
        continue;
      }
      try {
        // A missing or non-numeric end time throws NumberFormatException, an
        // IllegalArgumentException, so the catch below skips the entry.
        long ends = Long.parseLong(properties.getProperty(prefix + "6", ""));
        if (ends <= Instant.now().getEpochSecond()) {
          continue;
        }
        var server = new RustServer("Counter-Strike",
            properties.getProperty(prefix + "1", ""), null).endpoint();
        var project = trackingLink(properties.getProperty(prefix + "2", ""), "adClick");
        var view = trackingLink(properties.getProperty(prefix + "3", ""), "adView");
        if (!name.isBlank() && project != null && view != null) {
          // putIfAbsent keeps the first ad for each endpoint, and LinkedHashMap keeps feed order.
          result.putIfAbsent(server, new Ad(name, server, category, project, view, ends));
        }
      } catch (IllegalArgumentException ignored) {
      }
    }
    return List.copyOf(result.values());
  }

  private static URI trackingLink(String value, String parameter) {
    // A malformed value makes URI.create throw IllegalArgumentException, which parse catches to
    // drop the entry.
    var uri = URI.create(value);
    // Requires https on the fixed host, no user info, the default port or 443, and a query holding
    // the parameter with a non-empty value, e.g. "a=1&adClick=7".
    if (!"https".equalsIgnoreCase(uri.getScheme())
        || !"vendor.example".equalsIgnoreCase(uri.getHost())
        || uri.getUserInfo() != null
        || (uri.getPort() != -1 && uri.getPort() != 443)
        || uri.getQuery() == null
        || !uri.getQuery().matches("(^|.*&)" + parameter + "=[^&]+(&.*|$)")) {
      return null;
    }
    return uri;
  }
}
