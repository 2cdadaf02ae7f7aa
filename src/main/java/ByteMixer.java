import java.util.Random;

/** The enrollment mask: random bytes from 12 mixing rounds, and the XOR that applies it. */
final class ByteMixer {

    /** Mixing rounds done for the latest mask; 12 = the mask is ready. */
    static int state = 0;

    /** n random bytes. */
    static byte[] generateMask(int n) {
        state = 0;
        byte[] mask = new byte[n];
        Random random = new Random();
        while (state < 12) {
            for (int i = 0; i < n; i++)
                mask[i] ^= (byte) random.nextInt();
            state++;
        }
        return mask;
    }

    /** XOR data with key, as far as both reach. */
    static void mix(byte[] data, byte[] key) {
        for (int i = 0; i < data.length && i < key.length; i++)
            data[i] ^= key[i];
    }
}
