/*
 * A small fixed-size flag for each interface language, drawn from plain colour bands and fields
 * so the language menu needs no image files.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

final class LanguageFlag implements Icon {
  private static final int WIDTH = 18;
  private static final int HEIGHT = 12;
  private static final Color RED = new Color(206, 17, 38);
  private static final Color BLUE = new Color(0, 87, 183);
  private static final Color YELLOW = new Color(255, 215, 0);
  private final LauncherLanguage language;

  LanguageFlag(LauncherLanguage language) {
    this.language = language;
  }

  @Override
  public int getIconWidth() {
    return WIDTH;
  }

  @Override
  public int getIconHeight() {
    return HEIGHT;
  }

  @Override
  public void paintIcon(Component component, Graphics graphics, int x, int y) {
    var g = graphics.create();
    g.translate(x, y);
    switch (language) {
      case UK -> bands(g, false, BLUE, YELLOW);
      case EN -> {
        bands(g, false, Color.WHITE);
        g.setColor(RED);
        g.fillRect(0, 5, WIDTH, 2);
        g.fillRect(8, 0, 2, HEIGHT);
      }
      case ZH -> {
        bands(g, false, RED);
        g.setColor(YELLOW);
        g.fillRect(2, 2, 4, 4);
      }
      // The repeated yellow band makes the middle stripe twice as tall, as on the flag.
      case ES -> bands(g, false, RED, YELLOW, YELLOW, RED);
      case PT -> {
        bands(g, false, new Color(0, 155, 58));
        g.setColor(YELLOW);
        g.fillPolygon(new int[] {9, 16, 9, 2}, new int[] {1, 6, 11, 6}, 4);
        g.setColor(new Color(0, 39, 118));
        g.fillOval(6, 3, 6, 6);
      }
      case DE -> bands(g, false, Color.BLACK, RED, YELLOW);
      case FR -> bands(g, true, BLUE, Color.WHITE, RED);
      case JA -> {
        bands(g, false, Color.WHITE);
        g.setColor(RED);
        g.fillOval(6, 3, 6, 6);
      }
      case PL -> bands(g, false, Color.WHITE, RED);
      case KO -> {
        bands(g, false, Color.WHITE);
        g.setColor(RED);
        g.fillArc(6, 3, 6, 6, 0, 180);
        g.setColor(BLUE);
        g.fillArc(6, 3, 6, 6, 180, 180);
      }
    }
    // A thin grey outline keeps white flags visible on a light menu.
    g.setColor(Color.GRAY);
    g.drawRect(0, 0, WIDTH - 1, HEIGHT - 1);
    g.dispose();
  }

  /**
   * Fills the flag with equal bands, top to bottom or, when vertical, left to right.
   */
  private static void bands(Graphics g, boolean vertical, Color... colors) {
    for (int i = 0; i < colors.length; i++) {
      g.setColor(colors[i]);
      if (vertical) {
        g.fillRect(i * WIDTH / colors.length, 0, (i + 1) * WIDTH / colors.length - i * WIDTH / colors.length, HEIGHT);
      } else {
        g.fillRect(0, i * HEIGHT / colors.length, WIDTH, (i + 1) * HEIGHT / colors.length - i * HEIGHT / colors.length);
      }
    }
  }
}
