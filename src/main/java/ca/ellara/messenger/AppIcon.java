package ca.ellara.messenger;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Switches the launcher icon through PackageManager component-enabled-setting
 * toggles: each mode is an activity-alias under ca.ellara.messenger, exactly
 * one of them is enabled and the others are disabled. "default" is the real app.
 * The chosen mode is also stored in preferences and used by {@link #current}
 * when no alias reports itself as explicitly enabled.
 *
 * Failures while toggling components are caught and reported as {@code false}.
 */
public final class AppIcon {
    /**
     * Single shared instance; the constructor below is private.
     */
    public static final AppIcon INSTANCE = new AppIcon();

    private AppIcon() {}

    private static final String PREFS = "notifier";

    private static final LinkedHashMap<String, String> ALIASES = new LinkedHashMap<String, String>() {{
        put("default", "AliasDefault");
        put("calc",    "AliasCalc");
        put("notes",   "AliasNotes");
        put("weather", "AliasWeather");
    }};

    private static final String PKG = "ca.ellara.messenger.";

    public final String current(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        // Only an explicit ENABLED state counts. An alias still at its manifest default is
        // skipped, so the stored preference is the fallback.
        for (Map.Entry<String, String> e : ALIASES.entrySet()) {
            ComponentName cn = new ComponentName(ctx.getPackageName(), PKG + e.getValue());
            if (pm.getComponentEnabledSetting(cn)
                    == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) return e.getKey();
        }
        String icon = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("app_icon", "default");
        return icon == null ? "default" : icon;
    }

    /** Switch to {@code mode} ("default"|"calc"|"notes"|"weather"). Returns true on success. */
    public final boolean set(Context ctx, String mode) {
        // Unknown modes are rejected before any component is touched.
        if (!ALIASES.containsKey(mode)) return false;
        PackageManager pm = ctx.getPackageManager();
        // Every alias is written, not only the target, so exactly one ends up enabled.
        // DONT_KILL_APP keeps the running process alive.
        for (Map.Entry<String, String> e : ALIASES.entrySet()) {
            ComponentName cn = new ComponentName(ctx.getPackageName(), PKG + e.getValue());
            int st = e.getKey().equals(mode)
                    ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            try {
                pm.setComponentEnabledSetting(cn, st, PackageManager.DONT_KILL_APP);
            } catch (Exception ex) {
                return false;
            }
        }
        // Reached only after every toggle succeeded, since an exception returns false first.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("app_icon", mode).apply();
        return true;
    }
}
