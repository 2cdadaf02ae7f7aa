import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Main authenticator display canvas.
 *
 * <p>{@link #tick} handles all state transitions and input.  {@link #drawScreen}
 * renders the current screen, repainting static parts only when flagged dirty.
 *
 * <p>Screen flow on a fresh install:<br>
 *   BOOT → LANGUAGE_SELECT → ENROLLMENT → SERIAL_DISPLAY → TOKEN_DISPLAY<br>
 * On subsequent runs:<br>
 *   BOOT → TOKEN_DISPLAY (records already in RMS)
 *
 * <p>From the main menu the user reaches TOKEN_DISPLAY, SERIAL_DISPLAY,
 * LANGUAGE_MENU, SETUP_HELP, ABOUT and EXIT_PROMPT.
 */
public final class AuthenticatorCanvas extends BaseCanvas {

    // ─── Screen states ───────────────────────────────────────────────────────

    private static final int SPLASH          = 0;  // blank while the logo loads
    private static final int BOOT            = 1;  // logo while resources load
    private static final int LANGUAGE_SELECT = 2;  // language picker on first run
    private static final int ENROLLMENT      = 3;  // enrollment progress animation
    private static final int ENROLL_FAILED   = 4;  // enrollment failed panel
    private static final int MAIN_MENU       = 5;
    private static final int TOKEN_DISPLAY   = 6;  // one-time code with countdown bar
    private static final int SERIAL_DISPLAY  = 7;  // authenticator serial number
    private static final int SETUP_HELP      = 8;
    private static final int ABOUT           = 9;
    private static final int LANGUAGE_MENU   = 10; // language picker from the menu
    private static final int EXIT_PROMPT     = 11; // confirmation before quitting

    // ─── Enrolled data and URL/region defaults (overridable by JAD properties) ──

    static String serial = null;      // e.g. "US-1234-5678-9012"
    static String secretHex = null;   // 40-char hex of 20-byte enrolled secret
    static long timeOffset = 0L;      // serverTime - localTime, in ms

    static String enrollUrl   = "http://m.eu.mobileservice.example/enrollment/enroll.htm";
    static String timeUrl     = "http://m.eu.mobileservice.example/enrollment/time.htm";
    static String setupUrl    = "www.gameservice.example/bma";
    static String acctMgmtUrl = "www.gameservice.example/account/management";
    static String supportUrl  = "www.vendor.example/support";

    static String region       = "US";
    static String phoneModel   = "Motorola RAZR v3";
    static String appVersion   = "1.0.0";
    static String debugFlag    = "false";

    // ─── Screen state ─────────────────────────────────────────────────────────

    static boolean   firstRun       = false; // no stored record yet: first-run flow
    static boolean   tokenScreenActive  = false;

    static String[]  menuLabels     = new String[6]; // main menu entries (filled once language loads)
    static int       lastSelected   = 0;             // saved cursor position when menu opens
    static String    enrollFailedTitle;              // title text of the enrollment-failed screen
    byte  enrollState   = 0; // 0=idle, 1=in progress, 2=succeeded, 3=failed
    int   elapsedMs;        // elapsed ms for the running request

    static int enrollTimeoutMs              = 60000; // timeout for secure requests
    static int timeSyncTimeoutMs            = 60000; // timeout for time-sync requests

    // ─── Token display state ──────────────────────────────────────────────────
    /** 0=idle, 1=request running, 2=succeeded, 3=failed. */
    static byte tokenState = 0;
    static boolean stateChanged = false;
    static int stateTimer = 0; // boot delay, progress animation and message auto-dismiss timer

    static int cursor;
    static long timeWindow = -1L;  // last-computed 30-second window number
    static int msInWindow;         // milliseconds into the current window
    static String tokenCode = null; // current 8-digit code string

    /** Raw 20-byte TOTP secret. */
    static byte[] secretKey;

    /** Lock object for synchronizing enroll state. */
    static Object lock = new Object();

    /** Active request, or null. */
    static AuthRequest enrollRequest;

    static byte[]  maskKey;        // 37-byte mask mixed into the enroll response

    int focusedPanel = -1;  // -1 = no focused panel
    MessagePanel[] panels;

    // ─── Images ──────────────────────────────────────────────────────────
    static Sprite splashImage;
    static Sprite backgroundImage;
    static Sprite borderTopLeft, borderTopRight, borderBottomLeft, borderBottomRight;
    static Sprite gradientImage; // tiled gradient strip

    // ─── Layout ──────────────────────────────────────────────────────────────
    static BitmapFont tokenFont;
    static BitmapFont buttonFont;
    int tokenWidth;
    int lineHeight;
    int buttonHeight;
    StringTable texts;
    String titleText = null; // when non-null, shows a title box with this text
    int titleY;

    boolean needsRedraw = true;
    boolean contentChanged = false; // the code or the list cursor changed: redraw that part
    int visibleRows = -1; // number of language/menu rows visible at once (scroll threshold)
    int scrollOffset = -1;

    static int centerX = 0;
    static int buttonSlotWidth = 0; // width of each soft-key button slot (= 3/8 screen)
    static int panelWidth = 0; // message panel width (7/8 screen)
    static int panelX = 0; // x-start for message panels (centered)
    static int bottomBarY = 0; // y where the bottom soft-key bar starts
    static int menuWidth = 0;

    int redrawFrames = 0; // non-zero: extra frames still to draw after a dirty event

    static int initStep = 0;

    // ─── Language ─────────────────────────────────────────────────────────────
    /** 0=English 1=French 2=Spanish 3=German 4=Russian. */
    static byte language = 0;

    static String[] languageLabels = new String[5];

    // ─── RecordStore ("TokenRecord") ─────────────────────────────────────────

    /** True once "TokenRecord" holds a complete set of records. **/
    static boolean recordExists = false;

    /** Lock object for synchronizing RecordStore operations. */
    Object recordLock = new Object();

    // ─── Soft key labels ─────────────────────────────────────────────────────
    static int leftSoftKey;  // text and action index, -1 = none
    static int rightSoftKey; // text and action index, -1 = none

    // ─── Fonts ───────────────────────────────────────────────────────────────
    static BitmapFont textFont;

    // ─── Key repeat ──────────────────────────────────────────────────────────
    int lastKey = 0;
    int keyRepeatTicks = 0;

    // ─── Touch state ─────────────────────────────────────────────────────────
    // [0,1] press position, [2,3] drag position, [4,5] last position,
    // [6] scrollbar drag anchor, [7] event flags
    short[] touchState = null; // null when pointer events are unsupported
    private int enrollRetries = 0; // how many times enrollment has been retried

    // ─── Construction ─────────────────────────────────────────────────────────

    AuthenticatorCanvas() {
        initLayout();
        panels = new MessagePanel[7];

        if (hasPointerEvents()) {
            touchState = new short[8];
        }
    }

    /**
     * Transition to a new screen state.
     *
     * <p>Loads any panels not yet created, starts the enrollment request when
     * arriving at {@link #ENROLLMENT}, computes the code when arriving at
     * {@link #TOKEN_DISPLAY}, and sets the dirty flag.
     *
     * @param screen one of the screen-state constants
     */
    private void setScreen(int screen) {
        int focus = -1; // panel that should have a frame drawn around it
        titleText = null;
        leftSoftKey = -1;
        rightSoftKey = -1;
        int extra = 0; // vertical offset for panels below the title box

        if (screen > BOOT)
            extra = buttonHeight;

        if (screen == ENROLLMENT) {
            // Start of the enrollment flow.
            if (panels[0] == null) {
                MessagePanel panel = new MessagePanel(3 * screenWidth >> 2, 0);
                panel.setText(texts.get(22), true);

                int textHeight = panel.lineCount * getTextLineHeight();
                int panelY = (screenHeight - (textHeight + 27 + 7) >> 1) + 9; // vertical center
                panel.x = screenWidth >> 3;
                panel.y = panelY;
                panel.height = textHeight;
                panels[0] = panel;
            }

            synchronized (lock) {
                if (enrollRequest == null)
                    enrollRequest = new AuthRequest(this);
                enrollState = 0;
                elapsedMs = 0;
                enrollRequest.start(true);
            }

            rightSoftKey = 0; // cancel enrollment
        } else if (screen == ENROLL_FAILED) {
            // Enrollment failed – show retry prompt.
            if (panels[1] == null) {
                int h = 55 + extra + 9 + 2;
                int ph = bottomBarY - h - 9 - 9; // fill to bottom
                MessagePanel panel = new MessagePanel(panelX, h, panelWidth, ph);
                panel.setText(texts.get(23), false);
                panels[1] = panel;
            }
            panels[1].requestRepaint();
            focus = 1;
            titleText = enrollFailedTitle;
            titleY = panels[1].y - 9 - buttonHeight - 4;
            leftSoftKey = 1;  // retry → ENROLLMENT
            rightSoftKey = 2; // → EXIT_PROMPT

        } else if (screen == SERIAL_DISPLAY) {
            // Show the user their authenticator serial number.
            if (panels[2] == null) {
                int h = 55 + extra + tokenFont.getHeight() + 18 + 9 + 4;
                int ph = bottomBarY - h - 9 - 9;
                MessagePanel panel = new MessagePanel(panelX, h, panelWidth, ph);
                panel.setText(texts.get(28) + setupUrl + texts.get(29) + acctMgmtUrl + texts.get(30)
                        + supportUrl + texts.get(31), false);
                panels[2] = panel;
            }
            panels[2].requestRepaint();
            focus = 2;
            int tokenH = tokenFont.getHeight() + 18;
            titleText = menuLabels[1];
            titleY = panels[2].y - 9 - buttonHeight - tokenH - 4;
            if (firstRun) {
                firstRun = false;
                leftSoftKey = 5; // continue → TOKEN_DISPLAY
            } else {
                rightSoftKey = 8; // back
            }

        } else if (screen == SETUP_HELP) {
            // Explain how to set up the authenticator.
            if (panels[3] == null) {
                int h = 55 + extra + 9 + 2;
                int ph = bottomBarY - h - 9 - 9;
                MessagePanel panel = new MessagePanel(panelX, h, panelWidth, ph);
                panel.setText(texts.get(32) + setupUrl + texts.get(33), false);
                panels[3] = panel;
            }
            panels[3].requestRepaint();
            focus = 3;
            titleText = menuLabels[3];
            titleY = panels[3].y - 9 - buttonHeight - 4;
            rightSoftKey = 8; // back

        } else if (screen == ABOUT) {
            // Show version information.
            if (panels[4] == null) {
                int h = 55 + extra + 9 + 2;
                int ph = bottomBarY - h - 9 - 9;
                MessagePanel panel = new MessagePanel(panelX, h, panelWidth, ph);
                panel.setText(texts.get(34) + appVersion + "\n\n" + texts.get(35) + "\n" + texts.get(36), false);
                panels[4] = panel;
            }
            panels[4].requestRepaint();
            focus = 4;
            titleText = menuLabels[4];
            titleY = panels[4].y - 9 - buttonHeight - 4;
            rightSoftKey = 8; // back

        } else if (screen == TOKEN_DISPLAY) {
            // Main token view: compute the code immediately if none is cached.
            if (tokenCode == null || tokenCode.length() == 0) {
                long serverTime = System.currentTimeMillis() + timeOffset;
                timeWindow = serverTime / 30000L;
                tokenCode = computeOtp(timeWindow);
            }
            tokenScreenActive = true;
            screenState = screen;
            updateTokenScreen(tokenState);

            titleText = menuLabels[0];
            leftSoftKey = 6;  // → MAIN_MENU
            rightSoftKey = 2; // → EXIT_PROMPT

        } else if (screen == MAIN_MENU) {
            int listH = 46 + buttonHeight + 9;
            cursor = lastSelected; // restore last highlighted item
            titleText = texts.get(6);

            int rows = 6;
            if (visibleRows < 0)
                visibleRows = (screenHeight - listH - 18 - 18 - 6) / lineHeight;
            if (visibleRows < rows) {
                scrollOffset = Math.min(Math.max(cursor - 1, 0), rows - visibleRows);
                rows = visibleRows;
            }

            titleY = screenHeight - (buttonHeight + 9 + rows * lineHeight + 18) >> 1;
            titleY = Math.max(titleY, 55);
            leftSoftKey = 7;  // select
            rightSoftKey = 8; // back

        } else if (screen == LANGUAGE_MENU || screen == LANGUAGE_SELECT) {
            int listH = 46 + buttonHeight + 9;
            cursor = language;
            titleText = texts.get(11);

            int rows = 5;
            if (visibleRows < 0)
                visibleRows = (screenHeight - listH - 18 - 18 - 6) / lineHeight;
            if (visibleRows < rows) {
                scrollOffset = Math.min(Math.max(cursor - 1, 0), rows - visibleRows);
                rows = visibleRows;
            }

            titleY = screenHeight - (buttonHeight + 9 + rows * lineHeight + 18) >> 1;
            titleY = Math.max(titleY, 55);
            leftSoftKey = 7; // select

            // LANGUAGE_SELECT (first run): right key leads to the exit prompt.
            // LANGUAGE_MENU: right key goes back.
            rightSoftKey = (screen == LANGUAGE_SELECT) ? 2 : 8;

        } else if (screen == EXIT_PROMPT) {
            // Confirmation before quitting the application.
            if (panels[5] == null) {
                int h = 55 + extra + 9 + 2;
                int ph = bottomBarY - h - 9 - 9;
                MessagePanel panel = new MessagePanel(panelX, h, panelWidth, ph);
                panel.setText(texts.get(21), false);
                panels[5] = panel;
            }
            panels[5].requestRepaint();
            focus = 5;
            titleText = texts.get(14);
            titleY = panels[5].y - 9 - buttonHeight - 4;
            leftSoftKey = 3;  // yes → quit
            rightSoftKey = 4; // no → back
        }

        if (screenState == BOOT) {
            splashImage = null; // splash image no longer needed
        } else if (screenState == SERIAL_DISPLAY) {
            firstRun = false;
        }

        if (touchState != null && (touchState[7] & 8) != 0) {
            // Clear "dragging scrollbar" bit to prevent stuck scroll after state change.
            touchState[7] ^= 8;
        }

        focusedPanel = focus;

        // Remember what screen we came from (used by soft keys that go "back").
        previousState = screenState;
        screenState = screen;
        needsRedraw = true;
        keyRepeatTicks = 0;
    }

    /**
     * Update the state field inside the token panel and refresh its text.
     *
     * <p>Only re-sets the panel text when the state actually changed or the
     * panel has no text yet.
     *
     * @param newState one of 0=idle, 1=request running, 2=succeeded, 3=failed
     */
    private void updateTokenScreen(byte newState) {
        int textY = 32 + tokenFont.getHeight();
        if (panels[6] == null) {
            panels[6] = new MessagePanel(tokenWidth, 0);
            stateTimer = 0; // reset auto-dismiss countdown when panel is first created
        }

        MessagePanel panel = panels[6];
        stateChanged = tokenState != newState;

        if (stateChanged || panel.lineCount == 0) {
            tokenState = newState;
            // Refresh the panel text with state-appropriate wording (and wrap it).
            String text;
            if (tokenState == 1) {
                text = texts.get(25);
            } else if (tokenState == 2) {
                text = texts.get(26);
            } else if (tokenState == 3) {
                text = texts.get(27);
            } else {
                text = texts.get(24);
            }
            panel.setText(text, true);
        }

        if (screenState == TOKEN_DISPLAY) {
            // Reposition the panel so it stays centred for the new text.
            int textH = panel.lineCount * getTextLineHeight();
            titleY = screenHeight - (buttonHeight + (textY + textH + 9) + 2) >> 1;
            int textTop = titleY + buttonHeight + 2 + textY;
            panel.x = screenWidth - panel.width >> 1;
            panel.y = textTop;
            panel.height = textH;
            needsRedraw = true;
        }
    }

    // ─── Main tick ───────────────────────────────────────────────────────────

    /**
     * Update all state-machine logic and process input.
     *
     * @param elapsed milliseconds since the previous tick
     */
    public final void tick(int elapsed) {

        // Update key-hold repeat counter.
        if (isHeld(lastKey))
            keyRepeatTicks += elapsed;

        if (stateChanged)
            needsRedraw = true;

        // ── Request timeout ───────────────────────────────────────────────────
        if (enrollState != 1 && screenState != ENROLLMENT) {
            if (enrollState == 0 && tokenState == 1) {
                // Request ended without a result – report failure.
                updateTokenScreen((byte) 3);
                stateTimer = 10000;
            }
        } else {
            elapsedMs += elapsed;

            int timeout = enrollRequest.secure
                    ? enrollTimeoutMs
                    : timeSyncTimeoutMs;

            if (elapsedMs >= timeout) {
                cancelEnroll(); // force-fail the request
                if (screenState == ENROLLMENT)
                    setScreen(ENROLL_FAILED);
            }
        }

        // ── Token state machine ───────────────────────────────────────────────
        if (tokenScreenActive) {
            if (tokenState == 1) { // request running
                if (enrollState == 2) { // request succeeded
                    saveTokenRecord();
                    enrollState = 0;
                    updateTokenScreen((byte) 2);
                    stateTimer = 10000; // show message for 10 seconds
                } else if (enrollState == 3) { // request failed
                    enrollState = 0;
                    updateTokenScreen((byte) 3);
                    stateTimer = 10000; // show message for 10 seconds
                }
            }

            // Token time-window refresh (every tick, cheap check).
            long serverTime = System.currentTimeMillis() + timeOffset;
            long window = serverTime / 30000L;
            msInWindow = (int) (serverTime % 30000L);

            if (window != timeWindow) {
                timeWindow = window;
                tokenCode = computeOtp(window);
                contentChanged = screenState == TOKEN_DISPLAY;
            }
        }

        // ── Initial screen timing ─────────────────────────────────────────────
        if (screenState == SPLASH) {
            // Load the boot image, then immediately switch to BOOT screen.
            splashImage = loadImage("/splash.png");
            setScreen(BOOT);

        } else if (screenState == BOOT) {
            // Load one resource per tick; continue after at least 2 seconds once done.
            stateTimer += elapsed;
            if (initStep() >= 12 && stateTimer >= 2000) {
                stateTimer = 0;
                firstRun = !recordExists;
                loadSecretKey();

                if (firstRun) {
                    setScreen(LANGUAGE_SELECT);
                    return;
                }
                if (secretKey == null) {
                    setScreen(ENROLLMENT);
                } else if (firstRun) {
                    saveTokenRecord();
                    setScreen(SERIAL_DISPLAY);
                } else {
                    setScreen(TOKEN_DISPLAY);
                }
            }

        } else if (screenState == ENROLLMENT) {
            // Wait until ByteMixer reports state 12, then track the request.
            if (ByteMixer.state != 12) {
                stateTimer += elapsed;
            } else if (enrollState == 0) {
                // Start timing the request.
                enrollState = 1;
                elapsedMs = 0;
            } else if (enrollState == 2) {
                // Success → serial display (or failure screen if the secret key is unusable or not stored).
                loadSecretKey();
                if (secretKey != null && saveTokenRecord()) {
                    setScreen(SERIAL_DISPLAY);
                } else {
                    setScreen(ENROLL_FAILED);
                }
                enrollState = 0;
                stateTimer = 0;
            } else if (enrollState == 3) {
                // Failure → retry prompt.
                setScreen(ENROLL_FAILED);
                enrollState = 0;
            }
        }

        // ── Normal input processing ───────────────────────────────────────────
        if (checkSoftKeys())
            return; // soft-key press handled (also triggered via touch)

        if (screenState == TOKEN_DISPLAY) {

            if (tokenState == 2 || tokenState == 3) {
                // Result message: auto-dismiss after 10 seconds back to idle.
                if (stateTimer > 0) {
                    if (wasPressed(-1)) {
                        stateTimer = 0; // dismiss immediately on any key
                    } else {
                        stateTimer -= elapsed;
                    }
                } else if (stateTimer <= 0) {
                    updateTokenScreen((byte) 0); // back to idle
                }
                return;
            }

            if (tokenState != 1 && wasPressed(1048576)) {
                // Start a request from the token screen.
                synchronized (lock) {
                    if (enrollRequest == null)
                        enrollRequest = new AuthRequest(this);

                    enrollState = 1; // mark as in-progress
                    elapsedMs = 0;
                    enrollRequest.start(false);
                    needsRedraw = true;
                }
                updateTokenScreen((byte) 1);
            }

        } else if (screenState == MAIN_MENU || screenState == LANGUAGE_MENU || screenState == LANGUAGE_SELECT) {
            // List navigation (main menu, language menu, language select).
            int rows = (screenState == MAIN_MENU) ? 6 : 5;
            boolean scrolling = visibleRows < rows;

            if (!wasPressed(16)) {
                // Navigate down.
                if (cursor < rows - 1 && pollDirection((byte) 1) > 0) {
                    cursor = Math.min(rows - 1, cursor + 1);
                    contentChanged = true;
                    if (scrolling && cursor + 2 > scrollOffset + visibleRows) {
                        scrollOffset = Math.max(Math.min(cursor + 2, rows) - visibleRows, 0);
                        needsRedraw = true;
                        return;
                    }
                } else if (cursor > 0 && pollDirection((byte) 0) > 0) {
                    // Navigate up.
                    cursor = Math.max(0, cursor - 1);
                    contentChanged = true;
                    if (scrolling && cursor - 1 < scrollOffset) {
                        scrollOffset = Math.min(Math.max(cursor - 1, 0), rows - visibleRows);
                        needsRedraw = true;
                    }
                }
            } else {
                // Select current item.
                handleAction(7);
            }
        } else if (focusedPanel != -1) {
            // Text panel with frame: delegate scroll handling to the panel.
            panels[focusedPanel].update();
        }
    }

    // ─── Drawing ─────────────────────────────────────────────────────────────

    /**
     * Render the current screen to the supplied Graphics.
     *
     * <p>Static parts are only repainted while the dirty flags are set.
     */
    public final void drawScreen(Graphics g) {
        // Handle screen-size changes.
        if (screenHeight != this.getHeight()) {
            screenWidth = this.getWidth();
            screenHeight = this.getHeight();
            bottomBarY = screenHeight - 18;
            clipRegion = new int[] { 0, 0, screenWidth, screenHeight };
            prevClipRegion = clipRegion;
            backBuffer = Image.createImage(screenWidth, screenHeight);
        }

        needsRedraw = true;
        if (screenState != SPLASH) {
            if (screenState == BOOT) {
                // Full-screen splash image on black, no UI chrome.
                if (needsRedraw) {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    splashImage.draw(g, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
            } else {
                // ── Background and bottom bar ────────────────────────────────
                if (needsRedraw) {
                    fillBackground(g, 0, 0, screenWidth, screenHeight);

                    // Fill gaps around the background image before drawing it.
                    if (backgroundImage.getWidth() < screenWidth || backgroundImage.getHeight() < screenHeight) {
                        g.setColor(0x000000);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    backgroundImage.draw(g, centerX, 0, Graphics.HCENTER | Graphics.TOP);
                    drawScanlines(g);
                    drawBottomBar(g);
                }

                if (screenState == ENROLLMENT) {
                    MessagePanel panel = panels[0];
                    int width = Math.max(screenWidth >> 1, panel.width + 18);
                    int height = panel.height + 27 + 7;
                    int x = screenWidth - width >> 1;
                    int y = screenHeight - height >> 1;

                    if (needsRedraw)
                        drawBevelFrame(g, x, y, width, height);
                    y += 9;

                    if (needsRedraw)
                        panel.draw(g, true);
                    x += 9;

                    // Indeterminate progress bar: a segment that bounces left↔right.
                    int barY = y + (panel.height + 9);
                    width -= 18;
                    drawPanel(g, true, x, barY, width, 7);
                    x += 3;
                    barY += 3;
                    width -= 6;
                    int barW = width >> 3;
                    int offset;

                    int phase = Math.abs(2500 - (stateTimer + elapsedMs + 2500) % 5000);
                    if (phase == 2500) {
                        offset = width - barW;
                    } else {
                        offset = (width - barW) * phase / 2500;
                    }
                    int barX = x + offset;
                    g.setColor(0xFFFFFF);
                    g.fillRect(barX, barY, barW, 1);

                } else if (screenState == TOKEN_DISPLAY) {
                    contentChanged |= needsRedraw; // always repaint when full repaint was requested
                    MessagePanel panel = panels[6];

                    int width = tokenWidth + 18;
                    int height = 27 + tokenFont.getHeight() + 14 + panel.height;
                    int x = screenWidth - width >> 1;
                    int y = titleY + buttonHeight + 2;

                    if (contentChanged)
                        drawRoundedFrame(g, x, y, width, height);
                    y += 9;

                    if (contentChanged)
                        tokenFont.draw(g, tokenCode, centerX, y, Graphics.HCENTER | Graphics.TOP);
                    x += 9;

                    // Countdown bar (fills until the code window refreshes).
                    int barY = y + (tokenFont.getHeight() + 9);
                    drawPanelWithFill(g, msInWindow, 30000, x, barY, tokenWidth, 7);

                    if (contentChanged)
                        panel.draw(g, true);

                } else if (screenState == SERIAL_DISPLAY) {
                    if (needsRedraw) {
                        int width = tokenFont.stringWidth(serial) + 18;
                        int height = tokenFont.getHeight() + 18;
                        int x = screenWidth - width >> 1;
                        int y = titleY + buttonHeight + 2;
                        drawRoundedFrame(g, x, y, width, height);
                        y += 9;
                        tokenFont.draw(g, serial, centerX, y, Graphics.HCENTER | Graphics.TOP);
                    }

                } else if (screenState == MAIN_MENU || screenState == LANGUAGE_MENU || screenState == LANGUAGE_SELECT) {
                    if (needsRedraw || contentChanged) {
                        int first = 0;
                        int rows = 6;
                        String[] labels = menuLabels;
                        if (screenState != MAIN_MENU) {
                            rows = 5;
                            labels = languageLabels;
                        }

                        int width = menuWidth + 18;
                        int height = rows * lineHeight + 18;
                        boolean scrolling = rows > visibleRows;
                        int thumbHeight = 0;
                        int trackHeight = 0;
                        int thumbY = 0;
                        if (scrolling) {
                            height = visibleRows * lineHeight + 18;
                            trackHeight = height - 12;
                            thumbHeight = trackHeight * visibleRows / rows;
                            // Snap thumb to bottom when list is scrolled to the end.
                            thumbY = scrollOffset + visibleRows == rows ? trackHeight - thumbHeight : trackHeight * scrollOffset / rows;
                            first = scrollOffset;
                            rows = first + visibleRows;
                            width += 10; // reserve the scrollbar column
                        }

                        int x = screenWidth - width >> 1;
                        int y = titleY + buttonHeight + 9;
                        if (needsRedraw)
                            drawBevelFrame(g, x, y, width, height);

                        // Draw scrollbar if list overflows the visible area.
                        if (scrolling) {
                            drawScrollBar(g, thumbY, thumbHeight, x + width - 10 - 3, y + 3, 10, height - 6);
                        }

                        x += 9;
                        y += 9;

                        for (int i = first; i < rows; ++i) {
                            drawButton(g, labels[i], i == cursor, x, y, menuWidth);
                            y += lineHeight;
                        }
                    }
                }

                // Frame and content of the focused text panel.
                if (focusedPanel != -1) {
                    int px = panels[focusedPanel].x - 9;
                    int py = panels[focusedPanel].y - 9;
                    if (needsRedraw || panels[focusedPanel].dirty) {
                        drawRoundedFrame(g, px, py, panels[focusedPanel].width + 18,
                                panels[focusedPanel].height + 18);
                        panels[focusedPanel].draw(g, false);
                    }
                }
            }
        }

        // Title box (drawn last so it's on top of everything).
        if (needsRedraw && titleText != null)
            drawTitleBox(g, titleY, titleText);

        // Drain extra redraw frames before clearing the dirty flags.
        if (redrawFrames > 0) {
            redrawFrames--;
            return;
        }

        needsRedraw = false;
        contentChanged = false;
    }

    /** Mark the screen as dirty; the next frame is fully repainted. */
    public final void requestRepaint() {
        needsRedraw = true;
    }

    // ─── Resource loading ────────────────────────────────────────────────────

    /** Read a named app property from the JAD, returning fallback if absent. */
    private static String readAppProperty(String key, String fallback) {
        String val = SecureLogin.app.getAppProperty(key);
        return val != null ? val : fallback;
    }

    /**
     * Execute one step of the initialisation sequence.
     *
     * <p>Called from the BOOT state once per tick, so resources load one at a time.
     *
     * @return the next step index
     */
    private int initStep() {
        switch (initStep) {
            case 0:
                try {
                    enrollUrl = readAppProperty("auth-url-enroll", enrollUrl);
                    timeUrl = readAppProperty("auth-url-time", timeUrl);
                    setupUrl = readAppProperty("auth-url-setup", setupUrl);
                    acctMgmtUrl = readAppProperty("auth.url.acctmgmt", acctMgmtUrl);
                    supportUrl = readAppProperty("auth.url.support", supportUrl);
                    region = readAppProperty("auth-region", region);
                    phoneModel = readAppProperty("auth-phone-model", phoneModel);
                    appVersion = readAppProperty("MIDlet-Version", appVersion);
                    debugFlag = readAppProperty("Debug", debugFlag);
                } catch (Exception ignored) {
                }
                break;
            case 1:
                loadTokenRecord(); // read RMS records (serial, secret, time offset, language)
                break;
            case 2:
                tokenFont = loadFont("/token_font.png", "/token_font.fnt");
                // Token panel: 8 digits wide, minimum 5/8 screen wide.
                tokenWidth = Math.min(tokenFont.charWidth('0') * 8 + 18, screenWidth)
                        - 18;
                tokenWidth = Math.max(tokenWidth, 5 * screenWidth >> 3);
                break;
            case 3:
                if (buttonFont == null)
                    buttonFont = loadFont("/button_font.png", "/button_font.fnt");
                lineHeight = Math.max(14, buttonFont.getHeight());
                buttonHeight = buttonFont.getHeight() + 18;
                break;
            case 4:
                textFont = loadFont("/text_font.png", "/text_font.fnt");
                MessagePanel.scrollStep = Math.max(MessagePanel.scrollStep, textFont.getHeight());
                break;
            case 5:
                backgroundImage = loadImage("/bg.png");
                break;
            case 6:
                borderTopLeft = loadImage("/border_tl.png");
                break;
            case 7:
                borderTopRight = loadImage("/border_tr.png");
                break;
            case 8:
                borderBottomLeft = loadImage("/border_bl.png");
                break;
            case 9:
                borderBottomRight = loadImage("/border_br.png");
                break;
            case 10:
                gradientImage = loadImage("/border_grad.png");
                break;
            case 11:
                loadLanguage(language); // last step – load the string table
                break;
        }

        return ++initStep;
    }

    // ─── Language loading ────────────────────────────────────────────────────

    /**
     * Load the string table for the specified language index.
     *
     * <p>Repopulates the {@code menuLabels} and {@code languageLabels} arrays and
     * resets the {@code panels} array so message panels are recreated with new text.
     *
     * @param lang 0=English, 1=French, 2=Spanish, 3=German, 4=Russian
     * @return {@code true} if the language was actually changed; {@code false} if
     *         the same language was requested again
     */
    private boolean loadLanguage(int lang) {
        // Skip if we're already showing this language.
        if (texts != null && lang == language)
            return false;

        texts = null; // free old table

        // Each language is stored as a separate resource.
        if (0 == lang)       texts = loadText("/text_english.bin");
        else if (1 == lang)  texts = loadText("/text_french.bin");
        else if (2 == lang)  texts = loadText("/text_spanish.bin");
        else if (3 == lang)  texts = loadText("/text_german.bin");
        else if (4 == lang)  texts = loadText("/text_russian.bin");

        // Main menu labels.
        menuLabels[0] = texts.get(9);
        menuLabels[1] = texts.get(10);
        menuLabels[2] = texts.get(11);
        menuLabels[3] = texts.get(12);
        menuLabels[4] = texts.get(13);
        menuLabels[5] = texts.get(2);

        enrollFailedTitle = texts.get(15);

        // Language picker labels.
        languageLabels[0] = texts.get(16);
        languageLabels[1] = texts.get(17);
        languageLabels[2] = texts.get(19);
        languageLabels[3] = texts.get(18);
        languageLabels[4] = texts.get(20);

        language = (byte) lang;

        // Recreate panels – each panel word-wraps its text in a specific language.
        panels = new MessagePanel[7];
        return true;
    }

    // ─── Record store ("TokenRecord") ───────────────────────────────────────

    /**
     * Delete the "TokenRecord" record store if it exists.
     *
     * <p>Called when the record store has the wrong number of records.
     * If the store doesn't exist, silently does nothing.
     */
    private void deleteTokenRecord() {
        synchronized (recordLock) {
            try {
                RecordStore.deleteRecordStore("TokenRecord");
                recordExists = false;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Load the persistent token record (serial, secret, time offset, language).
     *
     * <p>The record store "TokenRecord" must contain exactly 4 records in this order:</p>
     * <ol>
     *   <li>Serial string (same format as {@code serial})</li>
     *   <li>Secret-key hex string (same format as {@code secretHex})</li>
     *   <li>Time offset as an 8-byte long</li>
     *   <li>Language byte</li>
     * </ol>
     *
     * <p>A wrong record count causes the store to be deleted so it can be
     * recreated cleanly on the next {@link #saveTokenRecord} call.
     */
    private void loadTokenRecord() {
        boolean corrupt = false;

        synchronized (recordLock) {
            RecordStore rs = null;

            try {
                rs = RecordStore.openRecordStore("TokenRecord", false);

                if (rs.getNumRecords() == 4) {
                    // Record 1 = serial, 2 = hex secret.
                    serial = new String(rs.getRecord(1));
                    secretHex = new String(rs.getRecord(2));

                    // Record 3 = time offset, 4 = language.
                    timeOffset = readLong(rs.getRecord(3), 0);
                    language = rs.getRecord(4)[0];
                    recordExists = true;
                } else {
                    corrupt = true;
                }
            } catch (Exception ignored) {
            } finally {
                if (rs != null) {
                    try {
                        rs.closeRecordStore();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        if (corrupt) {
            deleteTokenRecord();
        }
    }

    /**
     * Persist serial, secret, time offset, and language into "TokenRecord".
     *
     * <p>If the records already exist, only the time offset and language
     * records are updated in-place.  If not, all 4 records are created from scratch.
     *
     * @return {@code true} if the save succeeded; {@code false} on error
     */
    private boolean saveTokenRecord() {
        boolean ok = false;

        synchronized (recordLock) {
            RecordStore rs = null;

            try {
                // Open with create=true so it's created if it doesn't exist yet.
                rs = RecordStore.openRecordStore("TokenRecord", true);

                if (!recordExists) {
                    // Serial and hex secret are stored as byte arrays.
                    byte[] serialBytes = serial.getBytes();
                    rs.addRecord(serialBytes, 0, serialBytes.length);
                    byte[] hexBytes = secretHex.getBytes();
                    rs.addRecord(hexBytes, 0, hexBytes.length);
                }

                // Time offset and language are always written.
                byte[] offsetBytes = toBytes(timeOffset);
                if (!recordExists) {
                    rs.addRecord(offsetBytes, 0, 8);
                } else {
                    rs.setRecord(3, offsetBytes, 0, 8);
                }

                byte[] langBytes = new byte[1];
                langBytes[0] = language; // byte value, not a string character

                if (!recordExists) {
                    rs.addRecord(langBytes, 0, 1);
                } else {
                    rs.setRecord(4, langBytes, 0, 1);
                }

                recordExists = true;
                ok = true;

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (rs != null) {
                    try {
                        rs.closeRecordStore();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return ok;
    }

    // ─── Low-level drawing helpers ───────────────────────────────────────────

    /**
     * Draw a framed panel rectangle (two 1 px outlines + gradient fill).
     *
     * @param highlighted  {@code true} = bright blue; {@code false} = dim blue
     * @param x, y, w, h   in screen pixels
     */
    private static void drawPanel(Graphics g, boolean highlighted, int x, int y, int w, int h) {
        int outerColor, fillA, fillB;

        if (highlighted) {
            outerColor = 0x68FF;
            fillA = 0x27FD;      // gradient edge color
            fillB = 0x91FF;      // gradient middle color
        } else {
            outerColor = 0x3480;
            fillA = 0x147F;      // gradient edge color
            fillB = 0x4B80;      // gradient middle color
        }

        // Outer outline
        g.setColor(outerColor);
        g.drawRect(x, y, w - 1, h - 1);
        // Inner outline
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
        // Gradient fill
        fillGradientRect(g, fillA, fillB, false, x + 3, y + 3, w - 6, h - 6);
    }

    /**
     * Draw a framed vertical bar with a white segment, used as the list scrollbar.
     *
     * @param thumbY       offset of the white segment from the top of the inner area
     * @param thumbHeight  height of the white segment
     * @param x, y, w, h  bar bounds on screen
     */
    static void drawScrollBar(Graphics g, int thumbY, int thumbHeight, int x, int y, int w, int h) {
        g.setColor(0x68FF);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
        // Vertical gradient fill.
        fillGradientRect(g, 0x27FD, 0x91FF, true, x + 3, y + 3, w - 6, h - 6);
        // White segment.
        g.setColor(0xFFFFFF);
        g.fillRect(x + 3, y + 3 + thumbY, w - 6, thumbHeight);
    }

    /**
     * Draw a highlighted panel whose inside is filled white in proportion to fill/total.
     *
     * <p>Used for the countdown bar of the token display.
     */
    private void drawPanelWithFill(Graphics g, int fill, int total, int x, int y, int w, int h) {
        drawPanel(g, true, x, y, w, h); // draw border + gradient fill

        int fillThreshold = total >> 5;   // 1/32 of total as a margin at each end
        int maxW = total - fillThreshold; // value at which the bar counts as full
        x += 3;
        y += 3;
        w -= 6;
        h -= 6;

        g.setColor(0xFFFFFF);

        if (maxW - fillThreshold < fill) {
            // Past the upper margin – fill completely.
            g.fillRect(x, y, w, h);
        } else {
            // Partial fill proportional to (fill - threshold) / (maxW - threshold).
            g.fillRect(x, y, (fill - fillThreshold) * w / (maxW - fillThreshold), h);
        }
    }

    /**
     * Draw a single button (centered text + gradient border panel).
     *
     * @param label     button text (may be null for blank)
     * @param selected  {@code true} = focused/active highlight colors
     * @param x         left x of the button's width slot
     * @param y         top y of the button's width slot
     * @param w         width of the button's width slot
     */
    private void drawButton(Graphics g, String label, boolean selected, int x, int y, int w) {
        int slotCenterX = x + (w >> 1); // horizontal center of the slot

        // Draw the panel background (7px tall, inset slightly).
        drawPanel(g, selected, x, y + 3, w, 7);

        if (label != null) {
            buttonFont.draw(g, label, slotCenterX, y + (14 - buttonFont.getHeight() >> 1) + 1,
                    Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Draw the bottom soft-key bar (two buttons + lines above).
     */
    private void drawBottomBar(Graphics g) {
        String left = leftSoftKey >= 0 ? texts.get(leftSoftKey) : null;
        String right = rightSoftKey >= 0 ? texts.get(rightSoftKey) : null;
        boolean hasLeft = left != null;
        boolean hasRight = right != null;

        int lineY = bottomBarY;      // top of bar
        int barBottom = screenHeight - 11; // top of the gradient strip

        // Bottom bar - 3 colored lines + solid black fill.
        g.setColor(0x5296BE);
        g.drawLine(0, lineY, screenWidth, lineY);

        lineY++;
        g.setColor(0x083269);
        g.drawLine(0, lineY, screenWidth, lineY);

        lineY++;
        g.setColor(0x0F427B);
        g.drawLine(0, lineY, screenWidth, lineY);

        lineY++;
        g.setColor(0x000000);
        g.fillRect(0, lineY, screenWidth, barBottom - lineY);

        for (int x = 0; x < screenWidth; x += 2)
            gradientImage.draw(g, x, barBottom, Graphics.TOP | Graphics.LEFT);

        int buttonY = Math.min(bottomBarY + 4, screenHeight - lineHeight + 2);
        int buttonX = centerX - buttonSlotWidth >> 1;

        drawButton(g, left, hasLeft, buttonX, buttonY, buttonSlotWidth);
        drawButton(g, right, hasRight, centerX + buttonX, buttonY, buttonSlotWidth);
    }

    private static void drawBevelFrame(Graphics g, int x, int y, int width, int height) {
        // 3 stepped colored borders, then solid black, then gradient tiling.
        g.setColor(0x0F427B);
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(0x083269);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
        g.setColor(0x5296BE);
        g.drawRect(x + 2, y + 2, width - 5, height - 5);
        g.setColor(0x000000);
        g.fillRect(x + 3, y + 3, width - 6, height - 6);
        fillBackground(g, x + 3, y + 3, width - 6, height - 6);

        // Tile gradient across the inside bottom strip.
        int stripY = y + height - 13;
        for (int tileX = x + 3; tileX < x + width - 3; tileX += 2) {
            gradientImage.draw(g, tileX, stripY, Graphics.TOP | Graphics.LEFT);
        }
        drawScanlines(g);
    }

    /**
     * Draw a title box centered horizontally at y.
     */
    private void drawTitleBox(Graphics g, int y, String text) {
        int width = Math.max(screenWidth >> 1, buttonFont.stringWidth(text) + 18);
        int height = 18 + buttonFont.getHeight();
        drawBevelFrame(g, screenWidth - width >> 1, y, width, height);
        y += 9;
        buttonFont.draw(g, text, centerX, y, Graphics.HCENTER | Graphics.TOP);
    }

    private static void drawRoundedFrame(Graphics g, int x, int y, int width, int height) {
        // Solid border sides.
        int left = x + 6;          // inner left edge (skip corner)
        int right = x + width - 6; // inner right edge
        int right2 = x + width - 1; // outer right edge
        int top = y + 6;               // inner top edge
        int bot = y + height - 14;     // inner bottom edge (skip corner + gradient bar)
        int bot2 = y + height - 1;     // outer bottom edge

        // Color band layers on all four sides.
        g.setColor(0x0F427B);
        g.drawLine(left, y, right - 1, y);               // top edge
        g.drawLine(left, bot2, right - 1, bot2);         // bottom edge
        g.drawLine(x, top, x, bot - 1);                  // left edge
        g.drawLine(right2, top, right2, bot - 1);        // right edge

        g.setColor(0x083269);
        g.drawLine(left, y + 1, right - 1, y + 1);
        g.drawLine(left, bot2 - 1, right - 1, bot2 - 1);
        g.drawLine(x + 1, top, x + 1, bot - 1);
        g.drawLine(right2 - 1, top, right2 - 1, bot - 1);

        g.setColor(0x5296BE);
        g.drawLine(left, y + 2, right - 1, y + 2);
        g.drawLine(left, bot2 - 2, right - 1, bot2 - 2);
        g.drawLine(x + 2, top, x + 2, bot - 1);
        g.drawLine(right2 - 2, top, right2 - 2, bot - 1);

        // Corner images restore the rounded appearance.
        borderTopLeft.draw(g, x, y, Graphics.TOP | Graphics.LEFT);
        borderTopRight.draw(g, right, y, Graphics.TOP | Graphics.LEFT);

        // Solid black interior.
        g.setColor(0x000000);
        g.fillRect(left, y + 3, right - left, 3);
        g.fillRect(x + 3, top, width - 6, bot - top);

        // Bottom corners and gradient strip.
        borderBottomLeft.draw(g, x, bot, Graphics.TOP | Graphics.LEFT);
        borderBottomRight.draw(g, right, bot, Graphics.TOP | Graphics.LEFT);
        fillBackground(g, left, bot, right - left, 14);
        for (int tileX = left; tileX < right; tileX += 2)
            gradientImage.draw(g, tileX, bot, Graphics.TOP | Graphics.LEFT);
        drawScanlines(g);
    }

    /**
     * Fill a rectangle with a two-part gradient between colorA and colorB.
     *
     * @param vertical {@code true} = top-to-bottom gradient; {@code false} = left-to-right
     */
    private static void fillGradientRect(Graphics g, int colorA, int colorB, boolean vertical,
                                         int x, int y, int w, int h) {
        // Seed the rect with colorA.
        g.setColor(colorA);
        g.fillRect(x, y, w, h);

        if (vertical) {
            int half = h >> 1;
            fillGradient(g, colorA, colorB, true, x, y, w, half);
            fillGradient(g, colorB, colorA, true, x, y + half, w, half);
        } else {
            int half = w >> 1;
            fillGradient(g, colorA, colorB, false, x, y, half, h);
            fillGradient(g, colorB, colorA, false, x + half, y, half, h);
        }
    }

    /** Text font accessors. */
    public static int getTextLineHeight() { return textFont.getHeight(); }
    public static int drawText(Graphics g, String text, int x, int y, int anchor) {
        return textFont.draw(g, text, x, y, anchor);
    }
    public static int charWidth(char c) { return textFont.charWidth(c); }
    public static int stringWidth(String s) { return textFont.stringWidth(s); }

    // ─── Key repeat helpers ───────────────────────────────────────────────────

    /**
     * One-shot key query with internal repeat logic.
     *
     * <p>Returns {@code true} once on the first press, then again after
     * 200 ms (keys within mask 0x10405) or 400 ms of continuous holding.
     * The repeat counter is reset when the key fires.
     *
     * @param keyMask  key bitmask to check
     */
    public final boolean checkKey(int keyMask) {
        boolean fresh = wasPressed(keyMask);

        if (fresh) {
            // New press – register it and reset repeat timer.
            lastKey = keyMask;
            // Keys within mask 0x2070 never repeat.
            if ((keyMask & 0x2070) != 0)
                lastKey = 0;
            keyRepeatTicks = 0;
        } else if (keyMask == lastKey && (((keyMask & 0x10405) == keyMask
                && keyRepeatTicks >= 200)
                || keyRepeatTicks >= 400)) {
            // Same key still held – re-fire if the repeat threshold is met.
            keyRepeatTicks = 0;
            fresh = true;
        }

        return fresh;
    }

    /**
     * Query a directional key with repeat logic.
     *
     * @param direction 0 = up, 1 = down
     * @return 1 if the direction fired this frame, 0 otherwise
     */
    private int pollDirection(byte direction) {
        if (0 == direction) {
            if (checkKey(1025))
                return 1;
        } else if (1 == direction) {
            if (checkKey(65540))
                return 1;
        }
        return 0;
    }

    // ─── Pointer / touch events ───────────────────────────────────────────────

    /** Called when a touch-down event occurs. */
    protected final void pointerPressed(int x, int y) {
        short currentState;
        // Ignore if a release is pending or a press is already registered.
        if (((currentState = touchState[7]) & 4) != 0
                || touchState[0] > 0
                || touchState[1] > 0)
            return;

        touchState[0] = (short) x;
        touchState[1] = (short) y;
        touchState[7] = (short) (currentState | 1);
    }

    /** Called when a touch-up event occurs. */
    protected final void pointerReleased(int x, int y) {
        // Set the "release pending" flag only if a press has been registered.
        if (touchState[0] < 0 || touchState[1] < 0)
            return;

        touchState[7] |= 4;
    }

    /** Called when a touch-drag event occurs. */
    protected final void pointerDragged(int x, int y) {
        short currentState;
        // Ignore if a release is pending or a press hasn't been registered yet.
        if (((currentState = touchState[7]) & 4) != 0
                || touchState[0] < 0
                || touchState[1] < 0)
            return;

        touchState[2] = (short) x;
        touchState[3] = (short) y;
        touchState[7] = (short) (currentState | 2);
    }

    /**
     * Process pending touch events and set the corresponding flags in touchState[7].
     *
     * <ul>
     *   <li>Press in the bottom bar → soft-key hit (0x10 left, 0x20 right)</li>
     *   <li>Press on a list item → cursor jump to that item (0x40)</li>
     *   <li>Press on a panel scrollbar → scrollbar-drag mode (0x08)</li>
     *   <li>Drag in scrollbar-drag mode → panel scrolls to match</li>
     *   <li>Release in scrollbar-drag mode → exit drag mode</li>
     * </ul>
     */
    private void updateTouch() {
        short currentState;

        // ── Process "press pending" (bit 0 of touchState[7]) ────────────────
        if (((currentState = touchState[7]) & 1) != 0) {
            short x = touchState[0];
            short y = touchState[1];

            if (y > bottomBarY) {
                // Tap in the bottom bar: decide left vs right soft key by x position.
                int sideWidth = Math.max(0, centerX - buttonSlotWidth >> 1);
                if (x < centerX - sideWidth) {
                    currentState |= 0x10; // left soft key
                } else if (x > centerX + sideWidth) {
                    currentState |= 0x20; // right soft key
                }
            } else if (MAIN_MENU == screenState || LANGUAGE_MENU == screenState || LANGUAGE_SELECT == screenState) {
                // List state: tap on an item jumps to that row.
                int left = (screenWidth - menuWidth) >> 1;
                int right = left + menuWidth;
                int listTopY = titleY + buttonHeight + 18;
                if (x >= left && x < right && y > listTopY) {
                    int rows = (screenState == MAIN_MENU) ? 6 : 5;
                    int tappedRow = (y - listTopY) / lineHeight + (visibleRows < rows ? scrollOffset : 0);
                    if (tappedRow < rows) {
                        cursor = tappedRow;
                        currentState |= 0x40; // list item selected
                    }
                }
            } else if (focusedPanel != -1 && panels[focusedPanel].scrollable) {
                // Text panel: check if the tap is on the scrollbar thumb.
                MessagePanel panel = panels[focusedPanel];
                int scrollBarX = (panel.x + panel.width) - panel.thumbWidth;
                int scrollBarY = panel.y + 3 + panel.scrollY;
                if (x >= scrollBarX && x < scrollBarX + panel.thumbWidth
                        && y >= scrollBarY && y < scrollBarY + panel.thumbHeight) {
                    // Record the offset between the finger and the thumb's top edge.
                    touchState[6] = (short) ((y - scrollBarY) + panel.y + 3);
                    currentState |= 8; // scrollbar drag
                }
            }

            touchState[4] = x;
            touchState[5] = y;
            currentState ^= 1; // consume the "press pending" flag
        }

        // ── Process "dragging" (bit 1 of touchState[7]) ─────────────────────
        if ((currentState & 2) != 0) {
            short x = touchState[2];
            short y = touchState[3];

            // If we're in scrollbar-drag mode, scroll the panel to match the finger.
            if ((currentState & 8) != 0 && focusedPanel != -1) {
                MessagePanel panel = panels[focusedPanel];
                int newY = y - touchState[6];
                if (newY != panel.scrollY) {
                    panel.scroll(newY);
                }
            }

            touchState[4] = x;
            touchState[5] = y;
            currentState ^= 2; // consume the "drag pending" flag
        }

        // ── Process "release pending" (bit 2 of touchState[7]) ──────────────
        if ((currentState & 4) != 0) {
            // Reset touch tracking so the next press starts fresh.
            touchState[0] = -1;
            touchState[1] = -1;
            currentState ^= 4; // consume the "release pending" flag

            // End scrollbar-drag mode on release.
            if ((currentState & 8) != 0) {
                currentState ^= 8;
            }
        }

        touchState[7] = currentState;
    }

    // ─── Action dispatch ─────────────────────────────────────────────────────

    /** Dispatch a soft-key or menu action to the appropriate state transition. */
    private void handleAction(int action) {
        if (action == 0) {
            // Cancel the running enrollment and show the failure screen.
            cancelEnroll();
            setScreen(ENROLL_FAILED);

        } else if (action == 1) {
            setScreen(ENROLLMENT);

        } else if (action == 2) {
            setScreen(EXIT_PROMPT);

        } else if (action == 3) {
            SecureLogin.app.destroyApp(true);

        } else if (action == 4) {
            setScreen(previousState);

        } else if (action == 5 || action == 9) {
            setScreen(TOKEN_DISPLAY);

        } else if (action == 6) {
            setScreen(MAIN_MENU);

        } else if (action == 7) {
            if (screenState == MAIN_MENU) {
                lastSelected = cursor;
                if (lastSelected == 0) {
                    handleAction(9);
                } else if (lastSelected == 1) {
                    handleAction(10);
                } else if (lastSelected == 2) {
                    handleAction(11);
                } else if (lastSelected == 3) {
                    handleAction(12);
                } else if (lastSelected == 4) {
                    handleAction(13);
                } else if (lastSelected == 5) {
                    handleAction(2);
                }
            } else if (screenState == LANGUAGE_SELECT) {
                loadLanguage(cursor);
                if (secretKey == null)
                    setScreen(ENROLLMENT);
                else {
                    saveTokenRecord();
                    setScreen(SERIAL_DISPLAY);
                }
            } else if (screenState == LANGUAGE_MENU) {
                if (loadLanguage(cursor))
                    saveTokenRecord();
                setScreen(MAIN_MENU);
            }

        } else if (action == 8) {
            // Back: from the main menu to the token display, else to the previous screen.
            if (screenState == MAIN_MENU) {
                setScreen(TOKEN_DISPLAY);
            } else {
                setScreen(previousState);
            }

        } else if (action == 10) {
            setScreen(SERIAL_DISPLAY);

        } else if (action == 11) {
            setScreen(LANGUAGE_MENU);

        } else if (action == 12) {
            setScreen(SETUP_HELP);

        } else if (action == 13) {
            setScreen(ABOUT);
        }
    }

    /**
     * Check soft-key and touch-button input and fire the corresponding action.
     *
     * <p>Reads the keyboard soft keys, merges in the touch flags, and fires
     * the first pending key (right, then left).
     *
     * @return {@code true} if either soft-key was activated
     */
    private boolean checkSoftKeys() {
        // Normal keyboard soft-keys.
        boolean leftPressed  = wasPressed(32);
        boolean rightPressed = wasPressed(64);

        // If pointer events are supported, process pending touch events.
        if (touchState != null) {
            updateTouch();

            // Merge touch flags into the key flags.
            short pendingTouch = touchState[7];
            leftPressed  |= (pendingTouch & 0x10) != 0;
            rightPressed |= (pendingTouch & 0x20) != 0;
            leftPressed  |= (pendingTouch & 0x40) != 0; // tapped list item acts as select

            // Clear all but the scrollbar-drag bit (0x08).
            touchState[7] &= 8;
        }

        // Fire the action for whichever soft key was pressed.
        if (rightPressed && rightSoftKey >= 0) {
            handleAction(rightSoftKey);
            return true;
        }
        if (leftPressed && leftSoftKey >= 0) {
            handleAction(leftSoftKey);
            return true;
        }
        return false;
    }

    // ─── Token conversion & computation ──────────────────────────────────────

    /** Parse the stored hex string into the 20-byte secret key. */
    private void loadSecretKey() {
        if (serial == null || secretHex == null)
            return;
        try {
            byte[] key = new byte[20];
            for (int i = 0; i < secretHex.length(); i += 2) {
                key[i >> 1] = (byte) ((hexDigitValue(secretHex.charAt(i)) << 4)
                        + hexDigitValue(secretHex.charAt(i + 1)));
            }
            secretKey = key;
        } catch (Exception ignored) {
            // malformed hex – secretKey unchanged
        }
    }

    /** Convert a hex digit character to its 0–15 integer value (0 for other characters). */
    private static int hexDigitValue(char c) {
        int hexValue = 0;
        if (c >= '0' && c <= '9') {
            hexValue = c - '0';
        } else if (c >= 'a' && c <= 'f') {
            hexValue = 10 + (c - 'a');
        } else if (c >= 'A' && c <= 'F') {
            hexValue = 10 + (c - 'A');
        }
        return hexValue;
    }

    /**
     * Compute the 8-digit code for the given 30-second time window.
     *
     * @param window integer number of 30-second windows since epoch
     * @return 8 decimal digits with leading zeros
     */
    private static String computeOtp(long window) {
        int otp = OtpHasher.hash(secretKey, window, 8);
        String code = "";
        for (int i = 0; i < 8; i++) {
            code = otp % 10 + code; // prepend ones digit
            otp /= 10;
        }
        return code;
    }

    // ─── Enrollment request helpers ────────────────────────────────────────────

    /**
     * Build the 55-byte enrollment request payload.
     *
     * @return byte array laid out as:
     *         [0..36]  mask key (37 bytes from ByteMixer)
     *         [37..38]  region string (first 2 bytes)
     *         [39..54]  phone model string (first 16 bytes)
     */
    static byte[] buildSeedBytes() {
        maskKey = ByteMixer.generateMask(37);

        byte[] seed = new byte[55];
        System.arraycopy(maskKey, 0, seed, 0, 37);
        byte[] regionBytes = region.getBytes();
        System.arraycopy(regionBytes, 0, seed, 37, Math.min(regionBytes.length, 2));
        byte[] modelBytes = phoneModel.getBytes();
        System.arraycopy(modelBytes, 0, seed, 39, Math.min(modelBytes.length, 16));
        return seed;
    }

    /** Convert a nibble value (0–15) to a lowercase hex character. */
    private static char toHexChar(int nibble) {
        if (nibble < 10) {
            return (char) ('0' + nibble);
        }
        return (char) ('a' + (nibble - 10));
    }

    /**
     * Callback from {@link AuthRequest} on a successful response.
     *
     * <p>Reads the 8-byte server timestamp to update the time offset.  For
     * secure requests, the remaining bytes are mixed with {@code maskKey};
     * the first 20 bytes then give the secret (stored as hex) and the next
     * 17 bytes the serial.
     */
    public final void onEnrollResponse(AuthRequest request, byte[] data) {
        synchronized (lock) {
            if (request != enrollRequest)
                return; // request already cancelled
        }

        // Extract the 8-byte timestamp prefix.
        long serverTime = readLong(data, 0);
        timeOffset = serverTime - System.currentTimeMillis();

        if (request.secure) {
            // Strip the 8-byte timestamp prefix in place.
            System.arraycopy(data, 8, data, 0, data.length - 8);

            // Undo the masking with the key sent in the request.
            ByteMixer.mix(data, maskKey);

            // First 20 bytes → hex-encoded secret.
            char[] hexBuf = new char[40];
            for (int i = 0; i < 20; i++) {
                int hi = (data[i] & 0xF0) >> 4;
                int lo = data[i] & 0x0F;
                hexBuf[i * 2] = toHexChar(hi);
                hexBuf[i * 2 + 1] = toHexChar(lo);
            }
            String hex = new String(hexBuf);

            // Next 17 bytes → serial.
            String ser = new String(data, 20, 17);

            validateEnrollData(hex, ser);
        }

        synchronized (lock) {
            if (request == enrollRequest)
                enrollState = 2; // succeeded, now that the results are stored
        }
    }

    /**
     * Validate and store the decoded secret + serial, or reject as malformed.
     *
     * <ul>
     *   <li>hex: exactly 40 valid hex chars</li>
     *   <li>serial: exactly 17 chars; first 2 must be E, U or S; rest digit/dash</li>
     * </ul>
     *
     * <p>On any validation failure both fields are set to {@code null}.
     *
     * @param hex  the 40-char hex secret to validate
     * @param ser  the 17-char serial to validate
     */
    private static void validateEnrollData(String hex, String ser) {
        boolean hexOk = false;
        boolean serialOk = false;

        // Validate hex: must be exactly 40 chars, all hex digits.
        if (hex.length() == 40) {
            hexOk = true;
            for (int i = 0; i < 40; i++) {
                char c = hex.charAt(i);
                hexOk &= (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f')
                        || (c >= 'A' && c <= 'F');
                if (!hexOk)
                    break;
            }
        }

        // Validate serial: must be exactly 17 chars.
        // First 2 chars: E, U or S.
        // Rest: digits or dashes.
        if (ser.length() == 17) {
            serialOk = true;
            for (int i = 0; i < 17; i++) {
                char c = ser.charAt(i);
                if (i < 2) {
                    serialOk &= c == 'E' || c == 'U' || c == 'S';
                } else {
                    serialOk &= c >= '0' && c <= '9' || c == '-';
                }
                if (!serialOk)
                    break;
            }
        }

        if (hexOk && serialOk) {
            secretHex = hex;
            serial = ser;
        } else {
            secretHex = null;
            serial = null;
        }
    }

    /**
     * Callback from {@link AuthRequest} on failure.
     *
     * <p>A failed secure request is retried once by restarting enrollment.
     * After that, or for other requests, the failure is recorded if the
     * request is still the active one; stale requests are ignored.</p>
     */
    public final void onEnrollFailure(AuthRequest request) {
        if (enrollRetries < 1 && request.secure) {
            // First failure: silently retry once.
            enrollRetries++;
            request.cancel(); // stop the failed request first
            setScreen(ENROLLMENT); // restart enrollment
        } else {
            // Already retried, or not a secure request — record the failure.
            enrollRetries = 0;
            synchronized (lock) {
                if (request != enrollRequest)
                    return; // stale – ignore
                enrollState = 3; // failed
            }
        }
    }

    /**
     * Cancel the active request and move to the failed state.
     */
    private void cancelEnroll() {
        enrollRetries = 1; // treat as already-retried so the next failure is not retried
        AuthRequest req = null;

        synchronized (lock) {
            if (enrollRequest != null) {
                req = enrollRequest;
                enrollRequest = null;
            }
            enrollState = 3; // failed
        }
        if (req != null)
            req.cancel();
    }

    // ─── Layout calculation ──────────────────────────────────────────────────

    /**
     * Compute the screen-relative layout values from the current screen size.
     *
     * <p>Called once from the constructor.  Any exception leaves the remaining
     * values unset.
     */
    private void initLayout() {
        try {
            centerX = screenWidth >> 1;
            buttonSlotWidth = screenWidth * 3 >> 3;
            panelWidth = screenWidth * 7 >> 3;
            panelX = screenWidth - panelWidth >> 1;
            bottomBarY = screenHeight - 18;
            menuWidth = screenWidth * 5 >> 3;
            MessagePanel.scrollStep = screenHeight * 3 >> 5;

            // The button font is needed for the layout before the init sequence runs.
            if (buttonFont == null) {
                buttonFont = loadFont("/button_font.png", "/button_font.fnt");
            }
            buttonHeight = buttonFont.getHeight() + 18;
        } catch (Exception ignored) {
        }
    }

}
