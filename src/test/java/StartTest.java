/*
 * Starts a fresh emulator, moves the language-list cursor with key presses, confirms with FIRE,
 * and checks that the labels and enrollment-failure title come from the Spanish table.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstStartShowsTheLanguageListAndLoadsTheChosenTable() throws Exception {
        Phone.start();
        Phone.waitFor("screenState", Phone.LANGUAGE_SELECT);
        assertEquals("Spanish", ((String[]) Phone.get("languageLabels"))[2]);

        Phone.press(Phone.DOWN);
        Phone.press('8');
        Phone.press('8');
        Phone.press('2');
        assertEquals(2, Phone.get("cursor"));

        Phone.press(Phone.FIRE);
        // The check uses equals on the boxed field value, and an Integer never equals a Byte, so 2
        // is cast to byte.
        Phone.waitFor("language", (byte) 2);
        assertEquals("Español", ((String[]) Phone.get("languageLabels"))[2]);
        assertEquals("Error de activación", Phone.get("enrollFailedTitle"));
    }
}
