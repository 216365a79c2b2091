/*
 * Reads launcher project settings from an optional bundled XML properties resource. It exposes
 * them as titles, links, and server, pack and news or store lists, plus a Swing panel for news or
 * store entries. Instance getters go through text, which returns an empty string for an absent
 * key, so a missing resource gives an unconfigured project with empty lists. Numbered keys are
 * scanned from 1 to 20, and blank ones are skipped rather than ending the scan. updateServers
 * merges the project's server list into a user's saved list in Preferences and keeps rows the user
 * edited.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

final class DesktopProject {
  /**
   * Filled once by the constructor and only read afterwards.
   */
  private final Properties values = new Properties();

  record Server(String name, String address, String category) {
  }

  record Entry(String name, String detail, URI url, String category) {
  }

  record Pack(String name, String edition, String url, String fallback, String sha256, long size) {
  }

  /**
   * A missing resource is allowed, but malformed XML fails construction with UncheckedIOException.
   */
  DesktopProject(Class<?> owner) {
    try {
      try (var input = owner.getResourceAsStream("/desktop-project.xml")) {
        if (input != null) {
          values.loadFromXML(input);
        }
      }
    } catch (IOException invalidConfiguration) {
      throw new UncheckedIOException("Invalid launcher project configuration", invalidConfiguration);
    }
  }

  String title() {
    return text("title");
  }

  String subtitle() {
    return text("subtitle");
  }

  boolean configured() {
    return !title().isBlank();
  }

  URI forum(URI built) {
    return link("forum", built);
  }

  URI store(URI built) {
    return link("store.url", built);
  }

  /**
   * A 32-character lowercase hex project id gets its own child node under name, so projects keep
   * separate preferences; any other id uses the shared node.
   */
  Preferences preferences(Class<?> owner, String name) {
    var project = text("project.id");
    return Preferences.userNodeForPackage(owner).node(
        project.matches("[0-9a-f]{32}") ? name + "/" + project : name);
  }

  List<Server> servers() {
    var result = new ArrayList<Server>();
    for (int index = 1; index <= 20; index++) {
      var prefix = "server." + index + ".";
      var address = text(prefix + "address");
      if (!address.isBlank()) {
        result.add(new Server(text(prefix + "name"), address, text(prefix + "category")));
      }
    }
    return result;
  }

  /**
   * project-servers holds the project list stored on the last call; when the resolved list equals
   * it, the saved user list is left untouched.
   */
  static void updateServers(Preferences preferences, List<String> resolved, int keyColumn) {
    var previous = preferences.get("project-servers", "");
    var current = String.join("\n", resolved);
    if (current.equals(previous)) {
      return;
    }
    var old = rows(previous, keyColumn);
    var next = rows(current, keyColumn);
    var saved = rows(preferences.get("servers", ""), keyColumn);
    // A saved row still equal to the project's old row was not edited by the user. It follows the
    // project, replaced by the new row or removed when the project drops that address. Edited rows
    // stay as they are.
    old.forEach((address, row) -> {
      if (row.equals(saved.get(address))) {
        var replacement = next.get(address);
        if (replacement == null) {
          saved.remove(address);
        } else {
          saved.put(address, replacement);
        }
      }
    });
    // Addresses new to the project are added only while fewer than 20 rows are saved, and they
    // never overwrite a row already saved for that address.
    next.forEach((address, row) -> {
      if (!old.containsKey(address) && saved.size() < 20) {
        saved.putIfAbsent(address, row);
      }
    });
    preferences.put("servers", String.join("\n", saved.values()));
    // Stored last, so the next call compares against this list.
    preferences.put("project-servers", current);
  }

  private static LinkedHashMap<String, String> rows(String text, int keyColumn) {
    var result = new LinkedHashMap<String, String>();
    for (var line : text.split("\n")) {
      var cells = line.split("\t", -1);
      if (cells.length > keyColumn && !cells[keyColumn].isBlank()) {
        result.put(cells[keyColumn], line);
      }
    }
    return result;
  }

  List<Pack> packs() {
    return packs(values);
  }

  /**
   * Also used by CsPacks.defaults on its own properties; other fields default to empty strings.
   */
  static List<Pack> packs(Properties values) {
    var result = new ArrayList<Pack>();
    for (int index = 1; index <= 20; index++) {
      var prefix = "pack." + index + ".";
      var name = values.getProperty(prefix + "name", "");
      if (name.isBlank()) {
        continue;
      }
      try {
        result.add(new Pack(name, values.getProperty(prefix + "edition", ""),
            values.getProperty(prefix + "url", ""), values.getProperty(prefix + "fallback", ""),
            values.getProperty(prefix + "sha256", ""),
            Long.parseLong(values.getProperty(prefix + "size", ""))));
      } catch (NumberFormatException ignored) {
      }
    }
    return result;
  }

  /**
   * Builds a scrollable list from entries(store), with a button for each entry that has a url and
   * a bottom button that opens target. Every button passes its URI to opener instead of opening
   * it.
   */
  JComponent entries(boolean store, LauncherLanguage language, URI target, Consumer<URI> opener) {
    var panel = new JPanel(new BorderLayout(10, 10));
    panel.setBackground(new Color(36, 36, 33));
    panel.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));
    var title = store ? localized(language, "Магазин проєкту", "Project store")
        : localized(language, "Новини проєкту", "Project news");
    panel.add(label(title, 19, Color.WHITE), BorderLayout.NORTH);
    var list = new JPanel();
    list.setBackground(panel.getBackground());
    list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
    var entries = entries(store);
    if (entries.isEmpty()) {
      list.add(label(store ? localized(language, "Товарів ще немає", "No products yet")
          : localized(language, "Новин ще немає", "No news yet"), 14, Color.LIGHT_GRAY));
    }
    for (var entry : entries) {
      var row = new JPanel(new BorderLayout(9, 4));
      row.setBackground(new Color(51, 51, 46));
      row.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
      var name = label(entry.name(), 15, Color.WHITE);
      name.setToolTipText(entry.name());
      row.add(name, BorderLayout.NORTH);
      // The wrapping read-only text area is added only for non-blank detail, so other rows show
      // just the name.
      if (!entry.detail().isBlank()) {
        var detail = new JTextArea(entry.detail());
        detail.setEditable(false);
        detail.setLineWrap(true);
        detail.setWrapStyleWord(true);
        detail.setOpaque(false);
        detail.setForeground(Color.LIGHT_GRAY);
        row.add(detail, BorderLayout.CENTER);
      }
      if (entry.url() != null) {
        var open = new JButton(store ? localized(language, "Відкрити товар", "Open product")
            : localized(language, "Читати", "Read"));
        open.addActionListener(event -> opener.accept(entry.url()));
        row.add(open, BorderLayout.EAST);
      }
      list.add(row);
      list.add(Box.createVerticalStrut(6));
    }
    var scroll = new JScrollPane(list);
    scroll.setBorder(BorderFactory.createEmptyBorder());
    scroll.getVerticalScrollBar().setUnitIncrement(14);
    panel.add(scroll, BorderLayout.CENTER);
    var bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    bottom.setOpaque(false);
    var button = new JButton(store ? localized(language, "Відкрити магазин", "Open store")
        : localized(language, "Відкрити форум", "Open forum"));
    button.addActionListener(event -> opener.accept(target));
    bottom.add(button);
    panel.add(bottom, BorderLayout.SOUTH);
    return panel;
  }

  List<Entry> entries(boolean store) {
    var result = new ArrayList<Entry>();
    for (int index = 1; index <= 20; index++) {
      var prefix = (store ? "store." : "news.") + index + ".";
      var name = text(prefix + "name");
      if (!name.isBlank()) {
        // Store entries take their detail from price and news entries from description; a url that
        // link rejects becomes null, which hides that entry's button.
        result.add(new Entry(name, text(prefix + (store ? "price" : "description")),
            link(prefix + "url", null), text(prefix + "category")));
      }
    }
    return result;
  }

  /**
   * Accepts only an https URI with a host and no user info; any other value, including one that
   * makes URI.create throw, returns fallback.
   */
  private URI link(String name, URI fallback) {
    try {
      var result = URI.create(text(name));
      if (!"https".equals(result.getScheme()) || result.getHost() == null || result.getUserInfo() != null) {
        return fallback;
      }
      return result;
    } catch (IllegalArgumentException invalid) {
      return fallback;
    }
  }

  private String text(String name) {
    return values.getProperty(name, "");
  }

  private static String localized(LauncherLanguage language, String ukrainian, String english) {
    return DesktopGameLanguage.text(language, ukrainian, english);
  }

  private static JLabel label(String text, float size, Color color) {
    var result = new JLabel();
    // Disables Swing's HTML rendering, so configuration text starting with <html> is shown
    // literally.
    result.putClientProperty("html.disable", true);
    result.setText(text);
    result.setForeground(color);
    result.setFont(result.getFont().deriveFont(size));
    return result;
  }
}
