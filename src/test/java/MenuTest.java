/*
 * Each test starts the server, enrolls and opens the main menu with the left soft key, then drives
 * the menu by keys, holds and taps: moving and selecting, storing a language change across a
 * restart, scrolling the setup help by key and by dragging its scrollbar, and the exit prompt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MenuTest {

    @Before
    public void openMenu() throws Exception {
        Phone.startServer();
        Phone.enroll();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("screenState", Phone.MAIN_MENU);
    }

    @After
    public void stopServer() throws Exception {
        Phone.stopServer();
    }

    /**
     * Reads an int field of the running app and unboxes it.
     */
    private static int field(String name) throws Exception {
        return ((Integer) Phone.get(name)).intValue();
    }

    /** Tap the middle of a row of the list. */
    private static void tapRow(int row) throws Exception {
        // The list's top lies 18 px below the title and button; row centres follow at lineHeight
        // steps. With titleY 10, buttonHeight 20 and lineHeight 16, the top is 48 and row 2's
        // centre is 48 + 32 + 8 = 88.
        int top = field("titleY") + field("buttonHeight") + 18;
        Phone.tap(field("screenWidth") / 2, top + row * field("lineHeight") + field("lineHeight") / 2);
    }

    @Test
    public void keysAndTapsMoveSelectAndGoBack() throws Exception {
        // The down arrow and '8' each move down and up moves back, so the cursor ends at 1.
        Phone.press(Phone.DOWN);
        Phone.press('8');
        Phone.press(Phone.UP);
        assertEquals(1, Phone.get("cursor"));
        Phone.press('2');
        // Holding repeats the move, so 700 ms carries the cursor from 0 to at least row 3.
        Phone.hold(Phone.DOWN, 700); // repeats every 200 ms
        assertTrue(field("cursor") >= 3);

        Phone.hold('2', 1100); // back to the top
        Phone.press('8');
        // After the hold returns to row 0, '8' moves to row 1, and fire opens the serial screen.
        Phone.press(Phone.FIRE);
        Phone.waitFor("screenState", Phone.SERIAL_DISPLAY);
        Phone.press(Phone.RIGHT_SOFT); // Back
        Phone.waitFor("screenState", Phone.MAIN_MENU);

        tapRow(4);
        Phone.waitFor("screenState", Phone.ABOUT);
        assertEquals("1.1.0", Phone.get("appVersion"));
        // A tap near the bottom-right corner hits the right soft key.
        Phone.tap(field("screenWidth") - 10, field("screenHeight") - 5); // Back
        Phone.waitFor("screenState", Phone.MAIN_MENU);
        Phone.tap(field("screenWidth") - 10, field("screenHeight") - 5); // Back
        Phone.waitFor("screenState", Phone.TOKEN_DISPLAY);

        Phone.set("visibleRows", 3); // as on a shorter screen: the menu scrolls
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("screenState", Phone.MAIN_MENU);
        assertEquals(3, Phone.get("scrollOffset")); // About, the last choice, is in view
        // With the list scrolled by 3, visible row 0 is list item 3, the setup help that tapRow(3)
        // opens in another test.
        tapRow(0);
        Phone.waitFor("screenState", Phone.SETUP_HELP);
    }

    @Test
    public void languageChangeIsStoredForTheNextStart() throws Exception {
        tapRow(2);
        Phone.waitFor("screenState", Phone.LANGUAGE_MENU);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("screenState", Phone.MAIN_MENU);
        // Three downs and the left soft key pick a language whose second menu label is
        // "Seriennummer".
        assertEquals("Seriennummer", ((String[]) Phone.get("menuLabels"))[1]);

        Phone.restart();
        Phone.waitFor("screenState", Phone.TOKEN_DISPLAY);
        assertEquals((byte) 3, Phone.get("language"));
        assertEquals("Seriennummer", ((String[]) Phone.get("menuLabels"))[1]);
    }

    @Test
    public void setupHelpScrollsByKeysAndByDraggingItsScrollbar() throws Exception {
        tapRow(3);
        Phone.waitFor("screenState", Phone.SETUP_HELP);
        // Entry 3 of the panels array is the setup help panel.
        Object panel = ((Object[]) Phone.get("panels"))[3];
        assertEquals(true, Phone.get(panel, "scrollable"));
        Phone.press(Phone.DOWN);
        int keyed = (Integer) Phone.get(panel, "scrollY");
        assertTrue(keyed > 0);

        // Five pixels inside the right edge lands in the 10 px scrollbar.
        int x = (Integer) Phone.get(panel, "x") + (Integer) Phone.get(panel, "width") - 5;
        // The bar's track starts 3 px below the panel top, so this is one pixel below the thumb's
        // top at its current offset.
        int y = (Integer) Phone.get(panel, "y") + 3 + keyed + 1;
        Phone.display().pointerPressed(x, y);
        // Each pause leaves the app time to handle one pointer event before the next.
        Thread.sleep(120);
        Phone.display().pointerDragged(x, y + 20);
        Thread.sleep(120);
        Phone.display().pointerReleased(x, y + 20);
        Thread.sleep(120);
        // A 20 px drag moves the thumb by 20 px as long as the track has room.
        assertEquals(keyed + 20, Phone.get(panel, "scrollY"));
    }

    @Test
    public void exitPromptNoGoesBackAndYesEndsTheApp() throws Exception {
        tapRow(5);
        Phone.waitFor("screenState", Phone.EXIT_PROMPT);
        Phone.press(Phone.RIGHT_SOFT); // No
        Phone.waitFor("screenState", Phone.MAIN_MENU);

        // Kept so the test can show that after Yes a different canvas is current.
        Object canvas = Phone.canvas();
        tapRow(5);
        Phone.waitFor("screenState", Phone.EXIT_PROMPT);
        Phone.press(Phone.LEFT_SOFT); // Yes
        Thread.sleep(500);
        assertNotSame(canvas, Phone.canvas());
    }
}
