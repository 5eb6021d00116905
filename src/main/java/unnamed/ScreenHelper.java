package unnamed;

import android.app.Activity;

/**
 * API 33: keeps the app out of the recents screenshot from the first frame, as
 * MainActivity.applySecure(true) does later.
 */
public final class ScreenHelper {
    private ScreenHelper() {}

    public static void install(Activity activity) {
        activity.setRecentsScreenshotEnabled(false);
    }
}
