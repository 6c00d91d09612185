package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's font: a table of MIDP fonts read from /fn.ini, one of them selected for drawing.
 */
public final class IniConfig {
    // The Graphics that drawString draws on
    private static Graphics target;
    // The font of the last select() call, given to the target by setupGraphics
    private static Font selectedFont = Font.getDefaultFont();

    public Font[] fonts;
    public int selected;
    public int mode;

    public IniConfig(int selected) {
        this.selected = selected;
    }

    /**
     * Each line of the table is "face style size" with the MIDP Font constants.
     */
    public final void load(String path) {
        String[] lines = StringListReader.readResourceLines(path);
        fonts = new Font[lines.length];
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            int a = line.indexOf(' ');
            int b = line.lastIndexOf(' ');
            fonts[i] = Font.getFont(Integer.parseInt(line.substring(0, a)),
                    Integer.parseInt(line.substring(a + 1, b).trim()), Integer.parseInt(line.substring(b + 1)));
        }
        select(selected);
    }

    public final void select(int i) {
        selected = i;
        selectedFont = fonts[i];
    }

    public static void setGraphics(Graphics g) {
        target = g;
    }

    public static void setupGraphics(Graphics g) {
        target = g;
        g.setFont(selectedFont);
    }

    public final int stringWidth(String s) {
        return selectedFont.stringWidth(s);
    }

    public final int height() {
        return selectedFont.getHeight();
    }

    public final void drawString(String s, int x, int y, int anchor) {
        target.setFont(selectedFont);
        target.drawString(s, x, y, anchor);
    }
}
