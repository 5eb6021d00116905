package ca.ellara.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import java.util.function.BooleanSupplier;

import org.junit.Test;

import unnamed.Host;
import unnamed.MessengerServer;

/** Message and call alerts, and the pinned background connection. */
public class NotifierTest extends AppCase {

    private NotificationManager nm() {
        return activity.getSystemService(NotificationManager.class);
    }

    private Notification shown(int id) {
        return host.notification(id);
    }

    private void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            host.pump();
            Host.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void alertSoundPicksTheMessageChannel() {
        assertEquals("chirp", call("alertSound", null));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, call("alertLevel", null));
        assertTrue(nm().getNotificationChannel("arcanum_messages_chirp_v1").getSound().toString()
                .endsWith("/" + R.raw.chirp));
        assertEquals("Connection", nm().getNotificationChannel("bs_service").getName());
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm().getNotificationChannel("bs_service").getImportance());
        call("setAlertSound", "default");
        assertEquals("default", call("alertSound", null));
        call("notifyNew", 3);
        assertEquals("nemesis_messages_v2", shown(1).getChannelId());
        assertTrue(shown(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("3"));
        call("clearNotifications", null);
        assertNull(shown(1));
        shadowOf(nm()).setNotificationsEnabled(false);
        assertEquals(NotificationManager.IMPORTANCE_NONE, call("alertLevel", null));
    }

    @Test
    public void incomingCallShowsAFullScreenCallNotification() {
        assertEquals(false, call("canFullScreen", null));
        call("incomingCall", true);
        Notification ring = shown(2);
        assertEquals(Notification.CATEGORY_CALL, ring.category);
        assertTrue((ring.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(shadowOf(ring.fullScreenIntent).getSavedIntent().getBooleanExtra("arcanum_incoming_call", false));
        host.home();
        host.tap(2);
        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertTrue(shadowOf(activity).getTurnScreenOn());
        call("incomingCall", false);
        assertNull(shown(2));
    }

    @Test
    public void backgroundConnectionRaisesAlertsFromTheServer() throws Exception {
        try (MessengerServer server = new MessengerServer(0, "secret")) {
            call("startNotifier", map("server", server.address(), "pin", server.pin(), "token", "secret"));
            assertNotNull(host.notifier);
            assertNotNull(shown(3));
            waitFor(() -> server.clients() == 1);
            // The open app shows messages itself; events come in order, so once the call shows,
            // the message before it has been handled.
            server.send("message");
            server.send("call");
            waitFor(() -> shown(2) != null);
            assertNull(shown(1));
            host.home();
            server.send("message 2");
            waitFor(() -> shown(1) != null);
            assertTrue(shown(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("2"));
            server.send("call-end");
            waitFor(() -> shown(2) == null);
            call("stopNotifier", null);
            assertNull(host.notifier);
        }
    }

    @Test
    public void aServerWithAnotherCertificateIsRefused() throws Exception {
        try (MessengerServer server = new MessengerServer(0, "secret")) {
            String wrongPin = server.pin().substring(0, 63) + (server.pin().endsWith("0") ? "1" : "0");
            call("startNotifier", map("server", server.address(), "pin", wrongPin, "token", "secret"));
            for (int i = 0; i < 50; i++) {
                host.pump();
                Host.sleep(10);
            }
            assertEquals(0, server.clients());
            call("stopNotifier", null);
        }
    }
}
