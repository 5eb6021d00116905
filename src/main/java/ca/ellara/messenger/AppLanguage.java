package ca.ellara.messenger;

import android.content.Context;

import java.util.Locale;

/**
 * Per-app UI language override, applied by running code in a Context whose
 * resource Configuration carries the chosen locale.
 *
 * Only English can be chosen explicitly. For "" (follow device) the base
 * context is returned untouched, so the device's locale applies.
 */
public final class AppLanguage {
    public static final AppLanguage INSTANCE = new AppLanguage();

    private AppLanguage() {}

    private static final String PREFS = "arcanum_ui";
    private static final String KEY = "lang";

    /** A Context whose configuration forces the locale, or {@code base} unchanged
     *  when following the device. */
    public final Context context(Context base) {
        String lang = get(base);
        // Any value other than "en", including "", leaves the device configuration in place.
        if (!lang.equals("en")) return base;
        // Copy the current configuration so that only the locale changes.
        android.content.res.Configuration cfg = new android.content.res.Configuration(base.getResources().getConfiguration());
        cfg.setLocale(Locale.forLanguageTag(lang));
        return base.createConfigurationContext(cfg);
    }

    /** "" (follow device) when unset. */
    public final String get(Context c) {
        String v = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "");
        return v == null ? "" : v;
    }

    /**
     * The stored value is always "en" or "", written asynchronously through apply().
     */
    public final void set(Context c, String code) {
        String v = code;
        if (!v.equals("en")) v = ""; // only English is a forced override; everything else follows the device
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, v).apply();
    }
}
