/*
 * Checks the permission methods, the settings pages they open and the ring, ringback and in-call
 * alerts by calling app methods through the shared test host and then reading Robolectric shadows.
 * A method that has to wait on a dialog is started with send, which gives a pending reply. The
 * test then answers the permission or activity result through the host and awaits that reply, so
 * the steps must run in the order send, answer, await. Methods that settle without a dialog go
 * through call. The alert tests register a ShadowMediaPlayer create listener, so every MediaPlayer
 * the app makes can be counted and inspected.
 */
package ca.ellara.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import unnamed.Host;

/** Runtime permissions, the notification pages, and the call alerts. */
public class PermissionsAndAlertsTest extends AppCase {
    /**
     * Permissions are raw strings, compared with the array the activity last passed to its
     * permission request.
     */
    private static final String MIC = "android.permission.RECORD_AUDIO";
    private static final String CAMERA = "android.permission.CAMERA";

    @Test
    public void requestMicAsksAndAnswersTheDialog() {
        // Before any grant the reply stays pending with done false until the host answers the
        // dialog, and a denial settles it as false.
        assertEquals(false, call("micGranted", null));
        Host.Reply denied = send("requestMic", null);
        assertFalse(denied.done);
        assertArrayEquals(new String[]{MIC}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        host.answerPermissions(false);
        assertEquals(false, await(denied));
        // The second request is answered with a grant, which settles the reply as true and makes
        // micGranted true.
        Host.Reply granted = send("requestMic", null);
        host.answerPermissions(true);
        assertEquals(true, await(granted));
        assertEquals(true, call("micGranted", null));
        // With the permission already held, requestMic still gives true when it goes through call,
        // with no dialog answered.
        assertEquals(true, call("requestMic", null));
    }

    @Test
    public void callPermsAsksOnlyForWhatIsMissing() {
        // The microphone is already held, so callPerms(false) settles true without the test
        // answering anything.
        grant(MIC);
        assertEquals(true, call("callPerms", false));
        Host.Reply withCamera = send("callPerms", true);
        // With true as the argument, only CAMERA is requested, because MIC is already held.
        assertArrayEquals(new String[]{CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        host.answerPermissions(false);
        assertEquals(false, await(withCamera));
        Host.Reply dismissed = send("callPerms", true);
        // A cancelled activity result, as when the dialog is dismissed, settles the reply as
        // false, just as a denial does.
        host.answerActivity(Activity.RESULT_CANCELED, null);
        assertEquals(false, await(dismissed));
        Host.Reply again = send("callPerms", true);
        host.answerPermissions(true);
        assertEquals(true, await(again));
    }

    @Test
    public void requestCameraPermissionAnswersTheStateBeforeTheDialog() {
        // The answer is the permission state at the moment of asking, so it is false even though
        // the dialog is fired with request code 42. No answer to that dialog is ever given.
        assertEquals(false, call("requestCameraPermission", null));
        assertArrayEquals(new String[]{CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(42, shadowOf(activity).getLastRequestedPermission().requestCode);
        // After the grant, the same call gives true.
        grant(CAMERA);
        assertEquals(true, call("requestCameraPermission", null));
    }

    @Test
    public void requestNotificationPermissionAnswersWhetherNotificationsAreOn() {
        Host.Reply reply = send("requestNotificationPermission", null);
        assertArrayEquals(new String[]{"android.permission.POST_NOTIFICATIONS"},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Notifications are switched off before the grant comes in, so the reply is false. The
        // result follows whether notifications are enabled, not the grant itself.
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        host.answerPermissions(true);
        assertEquals(false, await(reply));
        assertEquals(false, call("notificationsEnabled", null));
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        assertEquals(true, call("requestNotificationPermission", null));
    }

    /**
     * Expects the method to report true, then returns the most recent intent the host recorded as
     * started.
     */
    private Intent opened(String method) {
        assertEquals(true, call(method, null));
        return host.activities.get(host.activities.size() - 1);
    }

    @Test
    public void settingsPagesOpenTheRightChannelOrTheAppPage() {
        Intent alerts = opened("openAlertSettings");
        assertEquals("android.settings.CHANNEL_NOTIFICATION_SETTINGS", alerts.getAction());
        assertEquals("arcanum_messages_chirp_v1", alerts.getStringExtra("android.provider.extra.CHANNEL_ID"));
        // After the alert sound is set to default, openAlertSettings points at a different channel
        // id from the one it first opened.
        call("setAlertSound", "default");
        assertEquals("nemesis_messages_v2", opened("openAlertSettings").getStringExtra("android.provider.extra.CHANNEL_ID"));
        assertEquals("bs_service", opened("openConnSettings").getStringExtra("android.provider.extra.CHANNEL_ID"));
        Intent full = opened("openFullScreenSettings");
        assertEquals("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", full.getAction());
        assertEquals("package:ca.ellara.messenger", full.getDataString());
        // With notifications off for the whole app, openConnSettings opens the app-level
        // notification page keyed by package instead of a channel page.
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        Intent app = opened("openConnSettings");
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", app.getAction());
        assertEquals("ca.ellara.messenger", app.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    @Test
    public void ringVibratesAndPlaysOnlyInNormalMode() {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Vibrator vibrator = activity.getSystemService(VibratorManager.class).getDefaultVibrator();
        AudioManager audio = activity.getSystemService(AudioManager.class);

        // In silent mode, ring neither vibrates nor creates any player.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        call("ring", true);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(players.isEmpty());

        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        call("ring", true);
        assertTrue(shadowOf(vibrator).isVibrating());
        // The pattern is 0 ms wait, 700 ms on, 900 ms off, and repeat index 0 loops it until it is
        // stopped.
        assertArrayEquals(new long[]{0L, 700L, 900L}, shadowOf(vibrator).getPattern());
        assertEquals(0, shadowOf(vibrator).getRepeat());
        assertEquals(1, players.size());
        assertTrue(shadowOf(players.get(0)).isReallyPlaying());
        assertTrue(players.get(0).isLooping());

        // Stopping the ring cancels the vibration and takes the looping player to END.
        call("ring", false);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        call("ringback", true);
        assertEquals(2, players.size());
        assertTrue(shadowOf(players.get(1)).isReallyPlaying());
        // A second ringback(true) while one is already playing creates no new player, so the count
        // stays at 2.
        call("ringback", true);
        assertEquals(2, players.size());
    }

    @Test
    public void inCallKeepsTheScreenOnAndUndoesIt() {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // The microphone is muted first so the test can see inCall(true) unmute it.
        audio.setMicrophoneMute(true);
        call("ringback", true);
        call("inCall", true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertFalse(audio.isMicrophoneMute());
        assertEquals(AudioManager.STREAM_VOICE_CALL, activity.getVolumeControlStream());
        // Once the call ends, the keep-screen-on flag is cleared, and the ringback player started
        // before the call has reached END.
        call("inCall", false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }
}
