/*
 * Downloads configuration ZIP packs described by DesktopProject.Pack records and checks each one
 * against its declared byte size and lowercase SHA-256 hex digest. defaults reads the bundled pack
 * list from a classpath properties resource and parses it with DesktopProject.packs. download
 * builds a sanitized file name and reuses a matching file already at that path. Otherwise it
 * fetches into a temporary directory, tries the fallback URL if the primary fails, requires a .cfg
 * entry in the archive, then moves the file into place. valid is the size-and-digest check used
 * before, during and after the fetch.
 */
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.function.IntConsumer;
import java.util.zip.ZipFile;

final class CsPacks {
  /**
   * Upper bound in bytes on a pack's declared size; download rejects any pack whose size is below
   * 1 or above this.
   */
  private static final long LIMIT = 8_388_608L;

  private CsPacks() {
  }

  static List<DesktopProject.Pack> defaults() throws IOException {
    var properties = new Properties();
    try (var input = CsPacks.class.getResourceAsStream("/cs-packs.properties")) {
      if (input == null) {
        throw new IOException("Counter-Strike packs are missing");
      }
      properties.load(input);
    }
    return DesktopProject.packs(properties);
  }

  static Path download(DesktopProject.Pack pack, Path directory, IntConsumer progress)
      throws IOException, InterruptedException {
    // The digest must be exactly 64 lowercase hex characters, because valid compares it with
    // HexFormat's lowercase output using equals.
    if (pack.size() < 1L || pack.size() > LIMIT || !pack.sha256().matches("[0-9a-f]{64}")) {
      throw new IOException("Missing ZIP size or SHA-256");
    }
    // Each run of characters other than letters, digits, dot, underscore, space and hyphen becomes
    // one hyphen, then leading and trailing dots, spaces and hyphens are stripped; for example
    // "Pro/Aim: v2." becomes "Pro-Aim- v2".
    var name = pack.name().replaceAll("[^\\p{L}\\p{N}._ -]+", "-").replaceAll("^[. -]+|[. -]+$", "");
    if (name.isBlank()) {
      name = "Vendor CFG";
    }
    name = name.substring(0, Math.min(name.length(), 70));
    Files.createDirectories(directory);
    // The first 12 digest characters keep packs with the same name but different content in
    // separate files.
    var output = directory.resolve(name + " - " + pack.sha256().substring(0, 12) + ".zip");
    // A file already at the target path with matching size and digest is returned without any
    // network access.
    if (valid(output, pack)) {
      progress.accept(100);
      return output;
    }
    // The temporary directory sits inside the target directory, and the finally block deletes it
    // whether the download succeeds or fails.
    var temporary = Files.createTempDirectory(directory, ".download-");
    try {
      // Caps forwarded progress at 99 so that 100 is reported only after the ZIP check and move
      // succeed; negative values pass through unchanged.
      IntConsumer safeProgress = value -> progress.accept(value < 0 ? value : Math.min(99, value));
      Path downloaded;
      try {
        downloaded = fetch(pack, pack.url(), temporary, name, safeProgress);
      } catch (IOException primary) {
        // The fallback is tried only when it is non-blank and differs from the primary URL;
        // otherwise the primary error propagates.
        if (pack.fallback().isBlank() || pack.fallback().equals(pack.url())) {
          throw primary;
        }
        downloaded = fetch(pack, pack.fallback(), temporary, name, safeProgress);
      }
      // A file that passes the digest check must still hold at least one non-directory entry whose
      // name ends in .cfg, ignoring case.
      try (var archive = new ZipFile(downloaded.toFile())) {
        if (archive.stream().noneMatch(entry ->
            !entry.isDirectory() && entry.getName().toLowerCase(Locale.ROOT).endsWith(".cfg"))) {
          throw new IOException("No CFG in the ZIP");
        }
      }
      try {
        Files.move(downloaded, output);
      } catch (FileAlreadyExistsException occupied) {
        // Files.move without options will not overwrite; a file that appeared at the target
        // meanwhile is accepted only if it also matches size and digest.
        if (!valid(output, pack)) {
          throw new IOException("A different local file occupies this name", occupied);
        }
      }
      progress.accept(100);
      return output;
    } finally {
      // Reverse path order deletes children before their parents, so each directory is empty when
      // it is removed.
      try (var stream = Files.walk(temporary)) {
        for (var path : stream.sorted(Comparator.reverseOrder()).toList()) {
          Files.deleteIfExists(path);
        }
      }
    }
  }

  private static Path fetch(DesktopProject.Pack pack, String url, Path temporary, String name,
      IntConsumer progress) throws IOException, InterruptedException {
    var downloaded = PackDownload.fetch(url, temporary, name, pack.size(), progress);
    // A mismatch here throws IOException, which lets download move on to the fallback URL.
    if (!downloaded.getFileName().toString().endsWith(".zip") || !valid(downloaded, pack)) {
      throw new IOException("ZIP size or SHA-256 does not match");
    }
    return downloaded;
  }

  private static boolean valid(Path file, DesktopProject.Pack pack) throws IOException {
    // Symbolic links are not followed, so a link at the path counts as invalid, and the cheap size
    // check runs before hashing the whole file.
    if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || Files.size(file) != pack.size()) {
      return false;
    }
    try {
      var digest = MessageDigest.getInstance("SHA-256");
      try (var input = Files.newInputStream(file)) {
        var buffer = new byte[32768];
        for (int count; (count = input.read(buffer)) != -1; ) {
          digest.update(buffer, 0, count);
        }
      }
      return HexFormat.of().formatHex(digest.digest()).equals(pack.sha256());
    } catch (NoSuchAlgorithmException algorithmError) {
      throw new IOException("SHA-256 unavailable", algorithmError);
    }
  }
}
