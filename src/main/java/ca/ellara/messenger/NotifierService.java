package ca.ellara.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Message and call alerts, and the background connection that raises them while the app is
 * closed. The service keeps one TLS connection to the messenger server, pinned to the server
 * certificate, and turns each event line it reads into an alert.
 */
public final class NotifierService extends Service {

    public static final Companion Companion = new Companion(null);

    private static final String PREFS = "notifier";
    private static final String CHANNEL_MESSAGES = "nemesis_messages_v2";
    private static final String CHANNEL_CHIRP = "arcanum_messages_chirp_v1";
    private static final String CHANNEL_CALLS = "nemesis_calls_v1";
    private static final String CHANNEL_SERVICE = "bs_service";
    private static final int ID_MESSAGE = 1;
    private static final int ID_CALL = 2;
    private static final int ID_SERVICE = 3;
    /** Pause before a dropped connection is tried again. */
    private static final long RETRY_MS = 5000L;

    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private SharedPreferences prefs(Context ctx) {
            return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        }

        public final void start(Context ctx, String server, String pin, String token) {
            prefs(ctx).edit().putString("server", server).putString("pin", pin).putString("token", token).apply();
            ensureChannels(ctx);
            ContextCompat.startForegroundService(ctx, new Intent(ctx, NotifierService.class));
        }

        public final void stop(Context ctx) {
            prefs(ctx).edit().remove("server").remove("pin").remove("token").apply();
            ctx.stopService(new Intent(ctx, NotifierService.class));
        }

        public final void setAlertSound(Context ctx, String sound) {
            prefs(ctx).edit().putString("alert_sound", sound).apply();
        }

        public final String alertSound(Context ctx) {
            String sound = prefs(ctx).getString("alert_sound", "chirp");
            return sound == null ? "chirp" : sound;
        }

        private String messageChannel(Context ctx) {
            return "chirp".equals(alertSound(ctx)) ? CHANNEL_CHIRP : CHANNEL_MESSAGES;
        }

        /** The importance the system reports for the current message channel; NONE while notifications are off. */
        public final int alertLevel(Context ctx) {
            if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) {
                return NotificationManager.IMPORTANCE_NONE;
            }
            ensureChannels(ctx);
            NotificationChannel channel = ctx.getSystemService(NotificationManager.class)
                    .getNotificationChannel(messageChannel(ctx));
            return channel == null ? NotificationManager.IMPORTANCE_NONE : channel.getImportance();
        }

        /** Creates the channels, or renames them in the chosen UI language. */
        public final void ensureChannels(Context ctx) {
            Context local = AppLanguage.INSTANCE.context(ctx);
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            NotificationChannel messages = new NotificationChannel(CHANNEL_MESSAGES,
                    local.getString(R.string.channel_messages), NotificationManager.IMPORTANCE_HIGH);
            messages.setDescription(local.getString(R.string.channel_messages_desc));
            nm.createNotificationChannel(messages);
            NotificationChannel chirp = new NotificationChannel(CHANNEL_CHIRP,
                    local.getString(R.string.channel_messages_chirp), NotificationManager.IMPORTANCE_HIGH);
            chirp.setDescription(local.getString(R.string.channel_messages_chirp_desc));
            chirp.setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.chirp),
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            nm.createNotificationChannel(chirp);
            NotificationChannel calls = new NotificationChannel(CHANNEL_CALLS,
                    local.getString(R.string.channel_calls), NotificationManager.IMPORTANCE_HIGH);
            calls.setDescription(local.getString(R.string.channel_calls_desc));
            nm.createNotificationChannel(calls);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_SERVICE,
                    local.getString(R.string.channel_service), NotificationManager.IMPORTANCE_LOW));
        }

        private PendingIntent openApp(Context ctx, boolean call) {
            // Single top, so a running activity gets the intent through onNewIntent.
            Intent intent = new Intent(ctx, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (call) {
                intent.putExtra("arcanum_incoming_call", true);
            }
            return PendingIntent.getActivity(ctx, call ? ID_CALL : ID_MESSAGE, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        public final void notifyNew(Context ctx, int count) {
            ensureChannels(ctx);
            Context local = AppLanguage.INSTANCE.context(ctx);
            Notification notification = new NotificationCompat.Builder(ctx, messageChannel(ctx))
                    .setSmallIcon(R.drawable.ic_stat_arcanum)
                    .setContentTitle(local.getString(R.string.app_name))
                    .setContentText(local.getString(R.string.notif_new_message, count))
                    .setNumber(count)
                    .setContentIntent(openApp(ctx, false))
                    .setAutoCancel(true)
                    .build();
            NotificationManagerCompat.from(ctx).notify(ID_MESSAGE, notification);
        }

        public final void clear(Context ctx) {
            NotificationManagerCompat.from(ctx).cancel(ID_MESSAGE);
        }

        public final void notifyCall(Context ctx) {
            ensureChannels(ctx);
            Context local = AppLanguage.INSTANCE.context(ctx);
            PendingIntent open = openApp(ctx, true);
            Notification notification = new NotificationCompat.Builder(ctx, CHANNEL_CALLS)
                    .setSmallIcon(R.drawable.ic_stat_arcanum)
                    .setContentTitle(local.getString(R.string.notif_incoming_call))
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setOngoing(true)
                    .setContentIntent(open)
                    .setFullScreenIntent(open, true)
                    .build();
            NotificationManagerCompat.from(ctx).notify(ID_CALL, notification);
        }

        public final void clearCall(Context ctx) {
            NotificationManagerCompat.from(ctx).cancel(ID_CALL);
        }

        public final boolean canFullScreen(Context ctx) {
            if (Build.VERSION.SDK_INT >= 34) {
                return ctx.getSystemService(NotificationManager.class).canUseFullScreenIntent();
            }
            return true;
        }

        /** A TLS context that trusts exactly the server certificate whose DER SHA-256 is the hex pin. */
        public final SSLContext pinnedContext(String pin) throws GeneralSecurityException {
            byte[] want = new byte[pin.length() / 2];
            for (int i = 0; i < want.length; i++) {
                want[i] = (byte) Integer.parseInt(pin.substring(i * 2, i * 2 + 2), 16);
            }
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new PinnedTrustManager(want)}, null);
            return context;
        }
    }

    private volatile Socket socket;
    /** The one thread that may hold the connection; a replaced thread sees it is no longer this and ends. */
    private volatile Thread worker;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Companion.ensureChannels(this);
        startForeground(ID_SERVICE, new NotificationCompat.Builder(this, CHANNEL_SERVICE)
                .setSmallIcon(R.drawable.ic_stat_arcanum)
                .setContentTitle(AppLanguage.INSTANCE.context(this).getString(R.string.notif_service_title))
                .setOngoing(true)
                .build());
        SharedPreferences prefs = Companion.prefs(this);
        String server = prefs.getString("server", null);
        String pin = prefs.getString("pin", null);
        String token = prefs.getString("token", null);
        if (server == null || pin == null || token == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A new start replaces the connection, so changed settings take effect.
        stopWorker();
        worker = new Thread(() -> connectLoop(server, pin, token), "notifier");
        worker.start();
        // Sticky: after the process is killed the system starts the service again, and the stored
        // values above are read anew.
        return START_STICKY;
    }

    private void connectLoop(String server, String pin, String token) {
        int colon = server.lastIndexOf(':');
        String host = server.substring(0, colon);
        int port = Integer.parseInt(server.substring(colon + 1));
        Thread self = Thread.currentThread();
        while (worker == self) {
            try (Socket s = Companion.pinnedContext(pin).getSocketFactory().createSocket(host, port)) {
                socket = s;
                OutputStream out = s.getOutputStream();
                out.write((token + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                for (String line; worker == self && (line = in.readLine()) != null; ) {
                    onEvent(line.trim());
                }
            } catch (Exception e) {
                // Dropped or refused: tried again after the pause.
            }
            if (worker != self) {
                return;
            }
            socket = null;
            try {
                Thread.sleep(RETRY_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void onEvent(String line) {
        if (line.equals("message") || line.startsWith("message ")) {
            // The open app shows new messages itself.
            if (!MainActivity.Companion.getForeground()) {
                String rest = line.substring("message".length()).trim();
                Companion.notifyNew(this, rest.isEmpty() ? 1 : Integer.parseInt(rest));
            }
        } else if (line.equals("call")) {
            Companion.notifyCall(this);
        } else if (line.equals("call-end")) {
            Companion.clearCall(this);
        }
    }

    private void stopWorker() {
        Thread t = worker;
        worker = null;
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (Exception e) {
            }
        }
        if (t != null) {
            t.interrupt();
        }
    }

    @Override
    public void onDestroy() {
        stopWorker();
        super.onDestroy();
    }
}
