package unnamed;

import android.system.Os;

import java.io.FileDescriptor;

/**
 * A memory-backed file descriptor (API 30), so an encoded voice note never touches the disk.
 */
public final class DescriptorSource {
    private DescriptorSource() {}

    /** Null when the system refuses one; the caller then falls back to a temp file. */
    public static FileDescriptor create() {
        try {
            return Os.memfd_create("voice-note", 0);
        } catch (Exception e) {
            return null;
        }
    }
}
