import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * A word-wrapped text box in the text font.  Text taller than the box
 * scrolls: by up/down while the panel is focused, or by dragging the
 * scrollbar at its right edge.
 */
final class MessagePanel {

    /** Scroll step, in pixels. */
    static int scrollStep = 0;

    int x, y, width, height;
    int lineCount;
    boolean dirty;
    boolean scrollable;
    int thumbWidth;  // scrollbar width
    int thumbHeight; // scrollbar thumb height
    int scrollY;     // thumb offset within the scrollbar

    private String[] lines = new String[0];
    private int textScroll; // pixels of text scrolled out at the top
    private int maxScroll;  // text height beyond the panel height

    MessagePanel(int width, int height) {
        this(0, 0, width, height);
    }

    MessagePanel(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Wrap the text to the panel's width; '\n' breaks a line.
     *
     * @param centred true for the small centred panels that never scroll
     */
    void setText(String text, boolean centred) {
        wrap(text, width);
        int textHeight = lineCount * AuthenticatorCanvas.getTextLineHeight();
        scrollable = !centred && textHeight > height;
        textScroll = 0;
        scrollY = 0;
        if (scrollable) {
            thumbWidth = 10;
            wrap(text, width - thumbWidth - 3);
            maxScroll = lineCount * AuthenticatorCanvas.getTextLineHeight() - height;
            thumbHeight = (height - 6) * height / (maxScroll + height);
        }
        dirty = true;
    }

    private void wrap(String text, int maxWidth) {
        Vector out = new Vector();
        int start = 0;
        int space = -1; // last space in the current line
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                out.addElement(text.substring(start, i));
                start = i + 1;
                space = -1;
                lineWidth = 0;
                continue;
            }
            if (c == ' ')
                space = i;
            lineWidth += AuthenticatorCanvas.charWidth(c);
            if (lineWidth > maxWidth && i > start) {
                // Break at the last space, or inside a word that fills the line.
                int end = space > start ? space : i;
                out.addElement(text.substring(start, end));
                start = space > start ? space + 1 : i;
                space = -1;
                lineWidth = AuthenticatorCanvas.stringWidth(text.substring(start, i + 1));
            }
        }
        out.addElement(text.substring(start));
        lines = new String[out.size()];
        out.copyInto(lines);
        lineCount = lines.length;
    }

    void requestRepaint() {
        dirty = true;
    }

    /** Scroll by scrollStep on up ('2') or down ('8'). */
    void update() {
        if (!scrollable)
            return;
        AuthenticatorCanvas canvas = (AuthenticatorCanvas) Display.getDisplay(SecureLogin.app).getCurrent();
        if (canvas.checkKey(1025))
            setTextScroll(textScroll - scrollStep);
        else if (canvas.checkKey(65540))
            setTextScroll(textScroll + scrollStep);
    }

    /** Put the scrollbar thumb at y within the bar, and the text with it. */
    void scroll(int y) {
        int track = height - 6 - thumbHeight;
        scrollY = Math.max(0, Math.min(y, track));
        textScroll = track == 0 ? 0 : maxScroll * scrollY / track;
        dirty = true;
    }

    private void setTextScroll(int pixels) {
        textScroll = Math.max(0, Math.min(pixels, maxScroll));
        scrollY = (height - 6 - thumbHeight) * textScroll / maxScroll;
        dirty = true;
    }

    /** Draw the visible lines, and the scrollbar of a scrollable panel. */
    void draw(Graphics g, boolean centred) {
        int lineHeight = AuthenticatorCanvas.getTextLineHeight();
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, width, height);
        int ty = y - textScroll;
        for (int i = 0; i < lineCount; i++, ty += lineHeight) {
            if (ty + lineHeight > y && ty < y + height) {
                if (centred)
                    AuthenticatorCanvas.drawText(g, lines[i], x + (width >> 1), ty, Graphics.HCENTER | Graphics.TOP);
                else
                    AuthenticatorCanvas.drawText(g, lines[i], x, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
        if (scrollable)
            AuthenticatorCanvas.drawScrollBar(g, scrollY, thumbHeight, x + width - thumbWidth, y, thumbWidth, height);
        dirty = false;
    }
}
