/*
 * Checks system-facing app methods: launcher alias switching, the forced UI language, FLAG_SECURE,
 * opening web links, a global setting, the battery-optimisation page and incoming deep links.
 * Results are read back from PackageManager, the window flags, the host's list of started
 * activities and its log of calls made to Dart. The battery test uses the same send, answer, await
 * order as the permission dialogs. The link test restarts the host with a launch intent before
 * reading the first link.
 */
package ca.ellara.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import unnamed.Host;

/** Launcher icon, UI language, window and system calls, battery. */
public class SystemJobsTest extends AppCase {

    /**
     * Counts only aliases that PackageManager reports as explicitly enabled, so an alias left in
     * the default state adds nothing.
     */
    private int enabledAliases() {
        PackageManager pm = activity.getPackageManager();
        int enabled = 0;
        for (String alias : new String[]{"AliasDefault", "AliasCalc", "AliasNotes", "AliasWeather"}) {
            if (pm.getComponentEnabledSetting(new ComponentName(activity, "ca.ellara.messenger." + alias))
                    == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                enabled++;
            }
        }
        return enabled;
    }

    @Test
    public void setAppIconLeavesOneAliasEnabled() {
        // Before any change the icon reads as default, and switching to calc leaves exactly that
        // one alias enabled.
        assertEquals("default", call("appIcon", null));
        assertEquals(true, call("setAppIcon", "calc"));
        assertEquals("calc", call("appIcon", null));
        assertEquals(1, enabledAliases());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, activity.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(activity, "ca.ellara.messenger.AliasCalc")));
        // An unknown icon name is refused with false, and both the chosen alias and the enabled
        // count stay as they were.
        assertEquals(false, call("setAppIcon", "bogus"));
        assertEquals("calc", call("appIcon", null));
        assertEquals(1, enabledAliases());
    }

    /**
     * The device locale is French for this test, so a context that follows the device reports fr.
     */
    @Test
    @Config(qualifiers = "fr")
    public void setLanguageForcesEnglishOrFollowsTheDevice() {
        assertEquals(true, call("setLanguage", "en"));
        assertEquals("en", AppLanguage.INSTANCE.context(activity).getResources().getConfiguration().getLocales().get(0).getLanguage());
        // A code other than en, here de, makes the app context follow the device locale instead.
        assertEquals(true, call("setLanguage", "de"));
        assertEquals("fr", AppLanguage.INSTANCE.context(activity).getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void setSecureSetsAndClearsTheFlag() {
        assertEquals(true, call("setSecure", false));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        assertEquals(true, call("setSecure", true));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // Sent on the native channel with a null argument, setSecure fails with error code native.
        // An unknown method name is reported as not implemented.
        assertEquals("native", host.send(Host.NATIVE, "setSecure", null, 1000).errorCode);
        assertTrue(host.send(Host.NATIVE, "noSuchMethod", null, 1000).notImplemented);
    }

    @Test
    public void openUrlOpensOnlyWebLinks() {
        assertEquals(true, call("moveToBack", null));
        // An https link is opened as an ACTION_VIEW intent that carries the same URI.
        assertEquals(true, call("openUrl", "https://example.org/a"));
        Intent opened = host.activities.get(host.activities.size() - 1);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.org/a"), opened.getData());
        // A non-web scheme such as ftp is refused with false.
        assertEquals(false, call("openUrl", "ftp://example.org/a"));
        assertEquals("native", host.send(Host.NATIVE, "openUrl", null, 1000).errorCode);
    }

    @Test
    public void bootCountReadsTheSetting() {
        // With no boot_count in Settings.Global the answer is -1. Once the setting holds 12, the
        // answer is 12.
        assertEquals(-1, call("bootCount", null));
        Settings.Global.putInt(activity.getContentResolver(), "boot_count", 12);
        assertEquals(12, call("bootCount", null));
    }

    @Test
    public void requestBatteryExemptionAnswersWhenThePageReturns() {
        assertEquals(false, call("batteryExempt", null));
        Host.Reply reply = send("requestBatteryExemption", null);
        assertFalse(reply.done);
        // The settings page is started for a result, so the reply stays pending until the host
        // answers that activity.
        ShadowActivity.IntentForResult page = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", page.intent.getAction());
        assertEquals("package:ca.ellara.messenger", page.intent.getDataString());
        // Cancelling the page settles the reply as false.
        host.answerActivity(Activity.RESULT_CANCELED, null);
        assertEquals(false, await(reply));
        reply = send("requestBatteryExemption", null);
        // RESULT_OK settles the reply as true. After that, batteryExempt is true and a further
        // request gives true without any page being answered.
        host.answerActivity(Activity.RESULT_OK, null);
        assertEquals(true, await(reply));
        assertEquals(true, call("batteryExempt", null));
        assertEquals(true, call("requestBatteryExemption", null));
    }

    @Test
    public void linksReachDartOnceAndOnlyWithTheAppScheme() {
        // The default activity is finished and the host is restarted with a VIEW intent, so the
        // launch link is the one Dart reads.
        activity.finish();
        host = Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("postfend-messenger://invite/42")));
        activity = host.activity;
        assertEquals("postfend-messenger://invite/42", call("initialLink", null));
        // The launch link is handed out only once, and a second read gives null.
        assertNull(call("initialLink", null));
        // After going home, both a web link and an app-scheme link arrive as new intents, but only
        // the app-scheme one reaches Dart, as a single onLink call.
        host.home();
        host.open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org")));
        host.open(new Intent(Intent.ACTION_VIEW, Uri.parse("postfend-messenger://chat/7")));
        assertEquals(1, host.dartCalls.size());
        assertEquals("onLink", host.dartCalls.get(0).method);
        assertEquals("postfend-messenger://chat/7", host.dartCalls.get(0).arguments);
        // Opening the app by link does not turn on show-when-locked for the activity.
        assertFalse(shadowOf(activity).getShowWhenLocked());
    }
}
