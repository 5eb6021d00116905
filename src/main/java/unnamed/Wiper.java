package unnamed;

import java.util.Arrays;

/** Zeroes audio buffers once they are no longer needed, so no samples linger in memory. */
public final class Wiper {
    private Wiper() {}

    public static void wipe(short[] samples) {
        Arrays.fill(samples, (short) 0);
    }
}
