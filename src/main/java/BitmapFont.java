import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A font drawn from a glyph sheet: one row of glyphs, left to right. */
final class BitmapFont {

    private final Image sheet;
    private final String chars;  // the characters on the sheet, in order
    private final int[] offsets; // x of each glyph on the sheet, then the sheet's width

    BitmapFont(Image sheet, String chars, int[] offsets) {
        this.sheet = sheet;
        this.chars = chars;
        this.offsets = offsets;
    }

    int getHeight() {
        return sheet.getHeight();
    }

    /** Width of a character; 0 for one the sheet lacks. */
    int charWidth(char c) {
        int i = chars.indexOf(c);
        return i < 0 ? 0 : offsets[i + 1] - offsets[i];
    }

    int stringWidth(String s) {
        int width = 0;
        for (int i = 0; i < s.length(); i++)
            width += charWidth(s.charAt(i));
        return width;
    }

    /**
     * Draw text with its top at y, its left edge or (HCENTER) its centre at x.
     *
     * @return the width drawn
     */
    int draw(Graphics g, String text, int x, int y, int anchor) {
        int width = stringWidth(text);
        if ((anchor & Graphics.HCENTER) != 0)
            x -= width >> 1;
        for (int i = 0; i < text.length(); i++) {
            int glyph = chars.indexOf(text.charAt(i));
            if (glyph >= 0) {
                int w = offsets[glyph + 1] - offsets[glyph];
                g.drawRegion(sheet, offsets[glyph], 0, w, sheet.getHeight(), 0, x, y,
                        Graphics.TOP | Graphics.LEFT);
                x += w;
            }
        }
        return width;
    }
}
