/*
 * Invokes the private static validateEnrollData by reflection and reads the serial and secret it
 * leaves in the canvas's static fields, checking one accepted pair and five rejected ones.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;

import org.junit.Test;

public class EnrollDataTest {

    /**
     * Forty hex digits in mixed case, so acceptance shows both letter cases pass.
     */
    private static final String HEX = "0123456789abcdefABCDEF0123456789abcdef01";

    /** validateEnrollData(hex, serial): the serial it keeps, or null when it rejects both. */
    private static String validate(String hex, String serial) throws Exception {
        Method method = AuthenticatorCanvas.class.getDeclaredMethod("validateEnrollData", String.class, String.class);
        method.setAccessible(true);
        // The target is null because the method is static; its results are read back from the
        // static fields.
        method.invoke(null, hex, serial);
        return AuthenticatorCanvas.serial;
    }

    @Test
    public void rejectsABadSecretOrSerial() throws Exception {
        assertEquals("EU-1234-5678-9012", validate(HEX, "EU-1234-5678-9012"));
        assertEquals(HEX, AuthenticatorCanvas.secretHex);
        assertNull(validate(HEX.substring(2), "US-1234-5678-9012"));        // secret too short
        assertNull(validate("g" + HEX.substring(1), "US-1234-5678-9012"));  // not hex
        assertNull(validate(HEX, "GB-1234-5678-9012"));                     // region letters
        assertNull(validate(HEX, "US-1234-5678-90x2"));                     // not a digit
        assertNull(validate(HEX, "US-1234-5678-901"));                      // too short
        // A rejection clears the stored secret as well as the serial.
        assertNull(AuthenticatorCanvas.secretHex);
    }
}
