/*
 * Hands web pages, steam:// links and folders to the desktop. On Linux each target goes to
 * xdg-open, found on PATH, and a non-zero exit is a failure; elsewhere java.awt.Desktop opens it.
 * Every failure is an IOException, which the launcher turns into its "Could not open" notice.
 */
import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

final class SystemOpen {
  private SystemOpen() {
  }

  private interface DesktopAction {
    void run() throws IOException;
  }

  static void browse(URI target) throws IOException {
    open(target.toString(), () -> Desktop.getDesktop().browse(target));
  }

  static void folder(Path folder) throws IOException {
    if (!Files.isDirectory(folder)) {
      throw new IOException("Not a folder: " + folder);
    }
    open(folder.toString(), () -> Desktop.getDesktop().open(folder.toFile()));
  }

  private static void open(String target, DesktopAction desktop) throws IOException {
    if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux")) {
      try {
        desktop.run();
      } catch (RuntimeException unsupported) {
        // Desktop throws UnsupportedOperationException or HeadlessException where it can't open.
        throw new IOException("Could not open " + target, unsupported);
      }
      return;
    }
    var process = new ProcessBuilder("xdg-open", target).inheritIO().start();
    try {
      if (process.waitFor() != 0) {
        throw new IOException("xdg-open failed for " + target);
      }
    } catch (InterruptedException interrupted) {
      Thread.currentThread().interrupt();
      throw new IOException("Interrupted while opening " + target, interrupted);
    }
  }
}
