/*
 * Static helpers that keep a launcher's interface language in its own settings node. read prefers
 * the language saved there, then the one whose tag is the caller's fallback, then the choice shared
 * by all launchers. save writes both the launcher's copy and the shared one.
 */
import java.util.prefs.Preferences;

final class DesktopGameLanguage {
  private static final String PREFERENCE = "ui-language";

  private DesktopGameLanguage() {
  }

  static LauncherLanguage read(Preferences settings, String fallbackTag) {
    var saved = find(settings.get(PREFERENCE, ""));
    if (saved == null) {
      saved = find(fallbackTag);
    }
    return saved == null ? LauncherLanguage.read(LauncherLanguage.UK) : saved;
  }

  static void save(Preferences settings, LauncherLanguage language) {
    settings.put(PREFERENCE, language.locale().toLanguageTag());
    language.save();
  }

  static String text(LauncherLanguage language, String uk, String en) {
    return language.text(uk, en);
  }

  static String code(LauncherLanguage language) {
    return language.menuCode();
  }

  /**
   * A tag that matches no language, the empty one included, gives null.
   */
  private static LauncherLanguage find(String tag) {
    for (var value : LauncherLanguage.values()) {
      if (value.locale().toLanguageTag().equals(tag)) {
        return value;
      }
    }
    return null;
  }
}
