/*
 * Checks the --check summary printed to standard output and the order in which
 * DesktopGameLanguage.read picks a language. It also checks that the translation tables cover the
 * Ukrainian and English pairs in the sources, and that play and verify links reach the system
 * opener. The language test works on its own preferences node and on the shared choice that
 * LauncherLanguage.save writes.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** Start check, the saved language, the translation tables and the links handed to the opener. */
class LauncherStartTest {
  @Test
  void checkValidatesArtworkAndPrintsSummary() throws IOException {
    var output = new ByteArrayOutputStream();
    var console = System.out;
    // Standard output is swapped for a buffer and restored in finally, so the summary can be
    // compared after main returns.
    System.setOut(new PrintStream(output, true, StandardCharsets.UTF_8));
    try {
      CounterStrikeLauncher.main(new String[] {"--check"});
    } finally {
      System.setOut(console);
    }
    assertEquals("ARCLIGHT · Counter-Strike · CS2 / CS 1.6 / Source · 10 languages",
        output.toString(StandardCharsets.UTF_8).strip());
  }

  @Test
  void savedLanguageWinsThenFallbackTagThenSharedChoice() throws Exception {
    // With the node cleared and the shared choice PL, an empty fallback matches no tag and falls
    // through to PL, "de" gives DE, and an unknown saved tag is passed over the same way. After
    // save(JA) both copies hold JA, so the saved value beats "de".
    var settings = Preferences.userRoot().node("arclight-test/language");
    settings.clear();
    LauncherLanguage.PL.save();
    assertEquals(LauncherLanguage.PL, DesktopGameLanguage.read(settings, ""));
    assertEquals(LauncherLanguage.DE, DesktopGameLanguage.read(settings, "de"));
    settings.put("ui-language", "xx-unknown");
    assertEquals(LauncherLanguage.PL, DesktopGameLanguage.read(settings, ""));
    DesktopGameLanguage.save(settings, LauncherLanguage.JA);
    settings.flush();
    assertEquals(LauncherLanguage.JA, DesktopGameLanguage.read(settings, "de"));
    assertEquals(LauncherLanguage.JA, LauncherLanguage.read(LauncherLanguage.UK));
  }

  @Test
  void windowAndQueueTextsAreTranslated() {
    var window = LauncherLanguage.load("/locales/cs.tsv", 9);
    assertEquals("Ping aktualisieren", LauncherLanguage.DE.translation(window.get("Refresh ping")));
    assertEquals("サーバー", LauncherLanguage.JA.translation(window.get("Servers")));
    assertEquals("Kolejka pobierania", LauncherLanguage.PL.text("Черга завантажень", "Download queue"));
    assertEquals("Wstrzymaj", LauncherLanguage.PL.text("Призупинити", "Pause"));
  }

  @Test
  void everyUkrainianAndEnglishPairHasEightTranslations() throws IOException {
    var window = LauncherLanguage.load("/locales/cs.tsv", 9);
    var shared = LauncherLanguage.load("/locales/interface.tsv", 9);
    // The pattern finds two string literals in a row whose first one holds Cyrillic, the Ukrainian
    // and English pair. The lookbehind skips pairs that directly follow "Server(". A pair fails if
    // its row is absent or has an empty cell.
    var pair = Pattern.compile("(?<!Server\\()\"([^\"]*\\p{IsCyrillic}[^\"]*)\",\\s*\"([^\"]*)\"");
    try (var sources = Files.list(Path.of("src/main/java"))) {
      for (var source : sources.toList()) {
        var matcher = pair.matcher(Files.readString(source));
        while (matcher.find()) {
          var english = matcher.group(2);
          // The window looks in its own table first, then in the shared one; the rest, only there.
          var row = source.endsWith("CounterStrikeLauncher.java") && window.containsKey(english)
              ? window.get(english) : shared.get(english);
          assertFalse(row == null || List.of(row).contains(""), source.getFileName() + ": " + english);
        }
      }
    }
  }

  @Test
  void playAndVerifyReachTheSystemOpener() throws IOException {
    // The opener is not stubbed. On Linux the run needs an xdg-open on PATH that writes each
    // target to the file named in XDG_OPEN_LOG, one per line.
    var log = Path.of(System.getenv("XDG_OPEN_LOG"));
    Files.deleteIfExists(log);
    SystemOpen.browse(CounterStrikeLauncher.launchUri(CounterStrikeLauncher.Edition.CS2, null));
    SystemOpen.browse(CounterStrikeLauncher.verifyUri(CounterStrikeLauncher.Edition.CS2));
    // The padded address comes back stripped, with + and the space percent-encoded in the run
    // link.
    SystemOpen.browse(CounterStrikeLauncher.launchUri(CounterStrikeLauncher.Edition.GOLDSRC, " 127.0.0.1:27015 "));
    assertEquals(List.of("steam://run/730", "steam://validate/730",
        "steam://run/10//%2Bconnect%20127.0.0.1:27015/"), Files.readAllLines(log));
  }

  @Test
  void openingAFileAsFolderFails() throws IOException {
    var file = Files.createTempFile("arclight", ".cfg");
    assertThrows(IOException.class, () -> SystemOpen.folder(file));
  }
}
