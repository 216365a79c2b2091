/*
 * Downloads one pack archive to directory/<name>.zip through ResumableDownload with a shared
 * client that follows normal redirects. An address that can't be parsed or requested is an
 * IOException, so a caller can move on to another address.
 */
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.nio.file.Path;
import java.util.function.IntConsumer;

final class PackDownload {
  private static final HttpClient CLIENT = HttpClient.newBuilder()
      .followRedirects(HttpClient.Redirect.NORMAL).build();

  private PackDownload() {
  }

  static Path fetch(String url, Path directory, String name, long size, IntConsumer progress)
      throws IOException, InterruptedException {
    var target = directory.resolve(name + ".zip");
    try {
      ResumableDownload.fetch(CLIENT, URI.create(url), target, size, progress);
    } catch (IllegalArgumentException invalid) {
      throw new IOException("Invalid download address: " + url, invalid);
    }
    return target;
  }
}
