package unnamed;

import android.security.keystore.KeyGenParameterSpec;

/**
 * Keystore options that only exist on newer API levels, kept apart so callers can guard them
 * by SDK_INT.
 */
public final class KeyGenHelper {
    private KeyGenHelper() {}

    /** API 28: ask for a StrongBox-backed key; generation throws StrongBoxUnavailableException without one. */
    public static void enableStrongBox(KeyGenParameterSpec.Builder spec) {
        spec.setIsStrongBoxBacked(true);
    }

    /** API 28: the key is usable only while the device is unlocked. */
    public static void applyModernOptions(KeyGenParameterSpec.Builder spec) {
        spec.setUnlockedDeviceRequired(true);
    }
}
