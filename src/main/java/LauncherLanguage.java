/*
 * Defines the interface languages, stores the user's choice in Java Preferences, and translates UI
 * strings. Callers pass the Ukrainian and English strings inline. Other languages are looked up by
 * the English string in a tab-separated resource whose columns follow TRANSLATIONS order, and the
 * English string is returned when no row exists. gta first maps Ukrainian labels to English
 * through a second table. showMenu builds the language picker and appends the download queue
 * entries.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Small allow-listed interface language model shared by launcher UIs.
 */
enum LauncherLanguage {
    UK("uk", "Українська"),
    EN("en", "English"),
    ZH("zh-CN", "简体中文"),
    ES("es", "Español"),
    PT("pt-BR", "Português (Brasil)"),
    DE("de", "Deutsch"),
    FR("fr", "Français"),
    JA("ja", "日本語"),
    PL("pl", "Polski"),
    KO("ko", "한국어");

    private static final String PREFERENCE = "ui-language";
    /**
     * Order matters: position i here is column i+1 of interface.tsv, whose column 0 is the English
     * key; UK and EN have no column.
     */
    private static final List<LauncherLanguage> TRANSLATIONS = List.of(
            ZH, ES, PT, DE, FR, JA, PL, KO);
    /**
     * Loaded when the enum class initializes, so a malformed or repeated row makes the enum itself
     * fail to initialize.
     */
    private static final Map<String, String[]> TEXT =
            load("/locales/interface.tsv", TRANSLATIONS.size() + 1);
    private static final Map<String, String[]> GTA =
            load("/locales/gta-en.tsv", 2);
    private final String tag;
    private final String display;

    LauncherLanguage(String tag, String display) {
        this.tag = tag;
        this.display = display;
    }

    /**
     * A saved tag that matches no constant yields fallback rather than an error.
     */
    static LauncherLanguage read(LauncherLanguage fallback) {
        String saved = Preferences.userNodeForPackage(LauncherLanguage.class)
                .get(PREFERENCE, fallback.tag);
        for (LauncherLanguage value : values()) {
            if (value.tag.equals(saved)) return value;
        }
        return fallback;
    }

    void save() {
        Preferences.userNodeForPackage(LauncherLanguage.class).put(PREFERENCE, tag);
    }

    Locale locale() {
        return Locale.forLanguageTag(tag);
    }

    void applyToSwing() {
        JComponent.setDefaultLocale(locale());
    }

    /**
     * Takes the first two letters only: "zh-CN" shows as "ZH" and "pt-BR" as "PT".
     */
    String menuCode() {
        return tag.substring(0, 2).toUpperCase(Locale.ROOT);
    }

    String text(String uk, String en) {
        if (this == UK) return uk;
        if (this == EN) return en;
        String[] row = TEXT.get(en);
        return row == null ? en : translation(row);
    }

    /**
     * For UK or EN, indexOf returns -1, so this yields column 0, the English key.
     */
    String translation(String[] row) {
        return row[TRANSLATIONS.indexOf(this) + 1];
    }

    /** Translates GTA's shared Ukrainian source labels through the UK→EN key. */
    String gta(String uk) {
        if (this == UK) return uk;
        String[] row = GTA.get(uk);
        // Labels missing from the table stay Ukrainian in every language. Found ones go through
        // text, so EN gets column 1 and the other languages are looked up by that English string.
        return row == null ? uk : text(uk, row[1]);
    }

    String menuLabel() {
        return text("Мова інтерфейсу", "Interface language");
    }

    void showMenu(JButton parent, Consumer<LauncherLanguage> change) {
        showMenu(parent, change, false);
    }

    void showMenu(JButton parent, Consumer<LauncherLanguage> change, boolean flags) {
        JPopupMenu menu = new JPopupMenu();
        ButtonGroup buttons = new ButtonGroup();
        for (LauncherLanguage value : values()) {
            // Each language shows its own name, so the list reads the same whatever the current
            // language is.
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(value.display, this == value);
            if (flags) item.setIcon(new LanguageFlag(value));
            // canDisplayUpTo returns -1 only when the font can render the whole name; otherwise
            // the tag is appended, e.g. "日本語 (ja)", so the entry stays identifiable even if its
            // glyphs don't render.
            if (item.getFont().canDisplayUpTo(value.display) != -1) {
                item.setText(value.display + " (" + value.tag + ")");
            }
            buttons.add(item);
            item.addActionListener(event -> {
                // Reselecting the current language does nothing.
                if (this != value) change.accept(value);
            });
            menu.add(item);
        }
        DownloadQueue.addMenu(menu, parent, this);
        // Aligns the menu's right edge with the button's right edge, just below the button.
        menu.show(parent, parent.getWidth() - menu.getPreferredSize().width,
                parent.getHeight());
    }

    /**
     * Reads a UTF-8 table keyed by its first column, skipping blank lines and lines starting with
     * #. A missing resource gives an empty map, so text falls back to English.
     */
    static Map<String, String[]> load(String path, int columns) {
        Map<String, String[]> values = new HashMap<>();
        try (InputStream stream = LauncherLanguage.class.getResourceAsStream(path)) {
            if (stream == null) return Map.of();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.isBlank() || line.startsWith("#")) continue;
                    // The -1 limit keeps trailing empty fields, so a row whose last cell is empty
                    // still has the full column count.
                    String[] row = line.split("\t", -1);
                    if (row.length != columns) {
                        throw new IOException("Invalid launcher translation row: " + line);
                    }
                    // A literal backslash followed by n in a cell becomes a real line break.
                    for (int i = 0; i < row.length; i++) row[i] = row[i].replace("\\n", "\n");
                    if (values.putIfAbsent(row[0], row) != null) {
                        throw new IOException("Repeated launcher translation: " + row[0]);
                    }
                }
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        // The result is immutable, since these maps are shared static state.
        return Map.copyOf(values);
    }
}
