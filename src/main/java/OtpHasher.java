import java.security.MessageDigest;

/** HOTP (RFC 4226): HMAC-SHA1 over the 8-byte big-endian counter, dynamic truncation. */
final class OtpHasher {

    /** The code for counter, as a number of the given digits. */
    static int hash(byte[] key, long counter, int digits) {
        byte[] mac;
        try {
            // HMAC: SHA1(key ^ opad, SHA1(key ^ ipad, counter)), key padded to the 64-byte block.
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] pad = new byte[64];
            mac = new byte[20];
            for (int i = 0; i < 64; i++)
                pad[i] = (byte) ((i < key.length ? key[i] : 0) ^ 0x36);
            sha1.update(pad, 0, 64);
            sha1.update(BaseCanvas.toBytes(counter), 0, 8);
            sha1.digest(mac, 0, 20);
            for (int i = 0; i < 64; i++)
                pad[i] ^= 0x36 ^ 0x5C;
            sha1.update(pad, 0, 64);
            sha1.update(mac, 0, 20);
            sha1.digest(mac, 0, 20);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        int offset = mac[19] & 0x0F;
        int binary = (mac[offset] & 0x7F) << 24 | (mac[offset + 1] & 0xFF) << 16
                | (mac[offset + 2] & 0xFF) << 8 | mac[offset + 3] & 0xFF;
        int modulus = 1;
        for (int i = 0; i < digits; i++)
            modulus *= 10;
        return binary % modulus;
    }
}
