/*
 * Enrolls against a server started once for the class, then checks the serial's form, the
 * TokenRecord store's four records and that a restart opens on the token screen with the same
 * serial. A store holding an extra record is deleted on restart, and the first-run language choice
 * follows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class EnrollmentTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Phone.startServer();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        Phone.stopServer();
    }

    @Test
    public void enrollsStoresTheRecordAndStartsOnTheCodeScreenNextTime() throws Exception {
        Phone.startAndChooseEnglish();
        Phone.waitFor("screenState", Phone.SERIAL_DISPLAY);
        String serial = (String) Phone.get("serial");
        // The serial is passed as the failure message so a mismatch shows its value.
        assertTrue(serial, serial.matches("US-\\d{4}-\\d{4}-\\d{4}"));

        RecordStore store = RecordStore.openRecordStore("TokenRecord", false);
        assertEquals(4, store.getNumRecords());
        // Record 1 holds the serial text and record 2 the secret in hex.
        assertEquals(serial, new String(store.getRecord(1)));
        assertEquals(Phone.get("secretHex"), new String(store.getRecord(2)));
        store.closeRecordStore();

        Phone.press(Phone.LEFT_SOFT); // Continue
        Phone.waitFor("screenState", Phone.TOKEN_DISPLAY);

        Phone.restart();
        Phone.waitFor("screenState", Phone.TOKEN_DISPLAY);
        assertEquals(serial, Phone.get("serial"));
    }

    @Test
    public void aStoreWithTheWrongRecordCountIsDeletedAndTheFirstRunFollows() throws Exception {
        Phone.enroll();
        RecordStore store = RecordStore.openRecordStore("TokenRecord", false);
        // A fifth record breaks the expected count of four.
        store.addRecord(new byte[1], 0, 1);
        store.closeRecordStore();

        Phone.restart();
        Phone.waitFor("screenState", Phone.LANGUAGE_SELECT);
        // listRecordStores may return null when no store exists, which counts as zero here.
        assertEquals(0, RecordStore.listRecordStores() == null ? 0 : RecordStore.listRecordStores().length);
    }
}
