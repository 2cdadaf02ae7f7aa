import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OtpHasherTest {

    @Test
    public void matchesTheRfcVector() {
        // RFC 6238, SHA-1, T = 59 s: counter 1.
        assertEquals(94287082, OtpHasher.hash("12345678901234567890".getBytes(), 59 / 30, 8));
    }
}
