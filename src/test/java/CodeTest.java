/*
 * Checks the token code against an HOTP computed independently with the platform's HmacSHA1, both
 * inside one 30-second window and across a rollover, and checks that '#' resynchronises the time
 * offset and stores it, or reaches a failure state when the server is stopped. Each test starts
 * the server and enrolls first, and stops the server afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CodeTest {

    @Before
    public void enroll() throws Exception {
        Phone.startServer();
        Phone.enroll();
    }

    @After
    public void stopServer() throws Exception {
        Phone.stopServer();
    }

    /** RFC 4226 HOTP, 8 digits, written apart from the app's. */
    private static String hotp(String secretHex, long counter) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        // The "10" prefix gives the number a nonzero leading byte, so leading zero bytes of the
        // secret survive toByteArray; with 40 hex digits that yields 21 bytes, and offset 1,
        // length 20 drops the prefix byte again.
        mac.init(new SecretKeySpec(new BigInteger("10" + secretHex, 16).toByteArray(), 1, 20, "HmacSHA1"));
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
        int o = h[19] & 15;
        // Masking clears the sign bit as HOTP requires, and the modulus keeps 8 digits; %08d pads,
        // so 1234 becomes "00001234".
        int value = (ByteBuffer.wrap(h, o, 4).getInt() & 0x7FFFFFFF) % 100000000;
        return String.format("%08d", value);
    }

    @Test
    public void showsTheCodeOfTheCurrentWindowAndANewOneWhenItEnds() throws Exception {
        String secret = (String) Phone.get("secretHex");
        long offset = (Long) Phone.get("timeOffset");
        long window = (Long) Phone.get("timeWindow");
        long now = (System.currentTimeMillis() + offset) / 30000;
        // The app may have computed its window just before a 30 s boundary that has since passed,
        // so the previous window is accepted too.
        assertTrue(window == now || window == now - 1);
        assertEquals(hotp(secret, window), Phone.get("tokenCode"));

        // Put the end of the window half a second ahead.
        long serverTime = System.currentTimeMillis() + offset;
        // Shifts the offset so the adjusted time sits 500 ms before a boundary: if serverTime %
        // 30000 is 12000, the offset grows by 17500 and the remainder becomes 29500.
        Phone.set("timeOffset", offset + 30000 - serverTime % 30000 - 500);
        String code = (String) Phone.get("tokenCode");
        Phone.waitFor("timeWindow", window + 1);
        Thread.sleep(100);
        assertEquals(hotp(secret, window + 1), Phone.get("tokenCode"));
        assertNotEquals(code, Phone.get("tokenCode"));
    }

    @Test
    public void hashKeySynchronisesTheTimeOrReportsFailure() throws Exception {
        // An offset far from the real one, so a successful sync must pull it back within 5 s.
        Phone.set("timeOffset", 123456789L);
        Phone.press('#');
        Phone.waitFor("tokenState", (byte) 2);
        long offset = (Long) Phone.get("timeOffset");
        assertTrue(Math.abs(offset) < 5000);
        RecordStore store = RecordStore.openRecordStore("TokenRecord", false);
        // Record 3 holds the offset as an 8-byte big-endian long, which matches ByteBuffer's
        // default order.
        assertEquals(offset, ByteBuffer.wrap(store.getRecord(3)).getLong());
        store.closeRecordStore();
        Phone.press('5'); // any key clears the message
        Phone.waitFor("tokenState", (byte) 0);

        Phone.stopServer();
        Phone.press('#');
        Phone.waitFor("tokenState", (byte) 3);
        Thread.sleep(100);
        Phone.set("stateTimer", 300); // the 10 s of the message, shortened
        Phone.waitFor("tokenState", (byte) 0);
    }
}
