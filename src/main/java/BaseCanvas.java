import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas with a frame loop, key state and the drawing and
 * resource helpers of the authenticator.
 *
 * <p>Each frame runs {@link #tick} and then paints: {@link #paint} has
 * {@link #drawScreen} draw into the back buffer and copies that to the screen.
 * Ticks, paints, key events and request callbacks hold the canvas's lock, so
 * they never overlap.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {

    int screenWidth;
    int screenHeight;
    int screenState;
    int previousState;
    static int[] clipRegion;     // x, y, w, h last filled by fillBackground
    static int[] prevClipRegion;
    Image backBuffer;

    private int heldKeys;    // key bits of the keys that are down
    private int pressedKeys; // key bits pressed since the last tick

    BaseCanvas() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        clipRegion = new int[] { 0, 0, screenWidth, screenHeight };
        backBuffer = Image.createImage(screenWidth, screenHeight);
    }

    /** Advance the state by the given milliseconds and handle input. */
    public abstract void tick(int elapsed);

    /** Draw the current screen. */
    public abstract void drawScreen(Graphics g);

    /** The frame loop: tick, then paint, until the app is destroyed. */
    public void run() {
        long last = System.currentTimeMillis();
        while (SecureLogin.app != null) {
            long now = System.currentTimeMillis();
            synchronized (this) {
                tick((int) (now - last));
                pressedKeys = 0;
            }
            last = now;
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        synchronized (this) {
            drawScreen(backBuffer.getGraphics());
        }
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // ─── Keys ────────────────────────────────────────────────────────────────

    protected synchronized void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        heldKeys |= bit;
        pressedKeys |= bit;
    }

    protected synchronized void keyReleased(int keyCode) {
        heldKeys &= ~keyBit(keyCode);
    }

    /** A key of mask was pressed since the last tick; mask -1 = any key. */
    boolean wasPressed(int mask) {
        return (pressedKeys & mask) != 0;
    }

    /** A key of mask is down. */
    boolean isHeld(int mask) {
        return (heldKeys & mask) != 0;
    }

    /**
     * Key bit of a key code: up 1, left 2, down 4, right 8, fire 16, left soft
     * key 32, right soft key 64, digit d 1 << (8 + d), '#' 1 << 20.
     */
    private int keyBit(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9')
            return 1 << (8 + keyCode - '0');
        if (keyCode == '#')
            return 1 << 20;
        if (keyCode == -6)
            return 32;
        if (keyCode == -7)
            return 64;
        switch (getGameAction(keyCode)) {
            case UP:    return 1;
            case LEFT:  return 2;
            case DOWN:  return 4;
            case RIGHT: return 8;
            case FIRE:  return 16;
        }
        return 1 << 31; // any other key
    }

    // ─── Drawing helpers ─────────────────────────────────────────────────────

    /** Fill a rectangle with the plain dark backdrop; drawScanlines then covers it. */
    static void fillBackground(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x000818);
        g.fillRect(x, y, w, h);
        clipRegion = new int[] { x, y, w, h };
    }

    /** Darken every other line of the area last filled by fillBackground. */
    static void drawScanlines(Graphics g) {
        int[] r = clipRegion;
        g.setColor(0x000000);
        for (int y = r[1] + 1; y < r[1] + r[3]; y += 2)
            g.drawLine(r[0], y, r[0] + r[2] - 1, y);
    }

    /** Fill a rectangle with a linear gradient from colorA to colorB. */
    static void fillGradient(Graphics g, int colorA, int colorB, boolean vertical,
                             int x, int y, int w, int h) {
        int steps = vertical ? h : w;
        for (int i = 0; i < steps; i++) {
            int color = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int a = colorA >> shift & 0xFF;
                int b = colorB >> shift & 0xFF;
                color |= (a + (b - a) * i / steps) << shift;
            }
            g.setColor(color);
            if (vertical)
                g.drawLine(x, y + i, x + w - 1, y + i);
            else
                g.drawLine(x + i, y, x + i, y + h - 1);
        }
    }

    // ─── Bytes ───────────────────────────────────────────────────────────────

    /** Read 8 bytes big-endian. */
    static long readLong(byte[] data, int off) {
        long value = 0;
        for (int i = 0; i < 8; i++)
            value = value << 8 | (data[off + i] & 0xFF);
        return value;
    }

    /** Write 8 bytes big-endian. */
    static byte[] toBytes(long value) {
        byte[] data = new byte[8];
        for (int i = 7; i >= 0; i--) {
            data[i] = (byte) value;
            value >>= 8;
        }
        return data;
    }

    // ─── Resources (class path) ──────────────────────────────────────────────

    static Sprite loadImage(String path) {
        try {
            return new Sprite(Image.createImage(path));
        } catch (IOException e) {
            throw new RuntimeException(path);
        }
    }

    /** A glyph sheet and its .fnt: the characters (UTF), then a width byte each. */
    static BitmapFont loadFont(String png, String fnt) {
        try {
            DataInputStream in = new DataInputStream(BaseCanvas.class.getResourceAsStream(fnt));
            String chars = in.readUTF();
            int[] offsets = new int[chars.length() + 1];
            for (int i = 0; i < chars.length(); i++)
                offsets[i + 1] = offsets[i] + in.readUnsignedByte();
            in.close();
            return new BitmapFont(Image.createImage(png), chars, offsets);
        } catch (IOException e) {
            throw new RuntimeException(fnt);
        }
    }

    /** A text table: the string count, then each string (UTF). */
    static StringTable loadText(String bin) {
        try {
            DataInputStream in = new DataInputStream(BaseCanvas.class.getResourceAsStream(bin));
            String[] strings = new String[in.readUnsignedShort()];
            for (int i = 0; i < strings.length; i++)
                strings[i] = in.readUTF();
            in.close();
            return new StringTable(strings);
        } catch (IOException e) {
            throw new RuntimeException(bin);
        }
    }
}
