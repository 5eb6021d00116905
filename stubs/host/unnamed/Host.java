// The host's side of the app, under Robolectric (the Android host here): it installs the device
// stand-ins, starts MainActivity through its real lifecycle, runs the services the app starts as
// Android would, and plays the Dart side of the channels. The start and the tests drive the app
// through it.
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import androidx.lifecycle.Lifecycle;

import ca.ellara.messenger.MainActivity;

import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin;
import com.cloudwebrtc.webrtc.video.LocalVideoTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import ca.ellara.messenger.NotifierService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

public final class Host implements BinaryMessenger.DartSide {
    public static final String NATIVE = "nemesis/native";

    /** One answer to a call, in whichever form the callee gave it. */
    public static final class Reply implements ChannelResult {
        public volatile boolean done;
        public Object value;
        public String errorCode;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }
    }

    /** What the host saw since it was last asked: calls to Dart, activities, notifications. */
    public final List<String> events = new ArrayList<>();
    /** Every call the native side made to Dart, as method and argument. */
    public final List<Call> dartCalls = new ArrayList<>();
    /** Every activity the app started, in order. */
    public final List<Intent> activities = new ArrayList<>();
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public ServiceController<NotifierService> notifier;
    /** The local camera track the host opened, under the id CAMERA. */
    public final LocalVideoTrack camera;
    public static final String CAMERA = "camera";
    private final Map<Integer, Notification> shown = new HashMap<>();
    private long clock = System.nanoTime();
    private Intent heard;

    private Host(Intent launch) {
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        messenger().dart = this;
        camera = new LocalVideoTrack(CAMERA);
        FlutterWebRTCPlugin.sharedSingleton.addLocalTrack(camera);
    }

    /** One camera frame, a test pattern of w x h, through the camera track; answers what it sends. */
    public VideoFrame captureFrame(int w, int h) {
        JavaI420Buffer buffer = JavaI420Buffer.allocate(w, h);
        ByteBuffer y = buffer.getDataY();
        for (int i = 0; i < w * h; i++) {
            y.put(i, (byte) ((i % w) * 255 / w ^ (i / w % 8 < 4 ? 0 : 0x40)));
        }
        return camera.onFrameCaptured(new VideoFrame(buffer, 0, System.nanoTime()));
    }

    /** 10 ms of capture audio (a 300 Hz tone at 48 kHz) through the capture processing; answers the samples sent. */
    public float[] captureAudio() {
        ByteBuffer buffer = ByteBuffer.allocateDirect(480 * 4).order(ByteOrder.nativeOrder());
        for (int i = 0; i < 480; i++) {
            buffer.putFloat(i * 4, (float) (Math.sin(2 * Math.PI * 300 * i / 48000.0) * 8000));
        }
        FlutterWebRTCPlugin.sharedSingleton.getAudioProcessingController().capturePostProcessing.process(1, 480, buffer);
        float[] out = new float[480];
        buffer.asFloatBuffer().get(out);
        return out;
    }

    /** The device as a person would have it: keystore, recognition service, media that plays. */
    public static void installDevice() {
        DeviceKeyStore.install();
        Microphone.install();
        Application app = RuntimeEnvironment.getApplication();
        ComponentName speech = new ComponentName("host.speech", "host.speech.RecognizerService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(speech);
        shadowOf(app.getPackageManager()).addIntentFilterForService(speech,
                new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    /** Starts MainActivity with the launch intent (null for a plain launcher start). */
    public static Host start(Intent launch) {
        return new Host(launch);
    }

    public BinaryMessenger messenger() {
        return activity.getFlutterEngine().messengerHolder.binaryMessenger;
    }

    @Override
    public void onCall(String channel, Call call, ChannelResult result) {
        dartCalls.add(call);
        events.add("dart " + call.method + " " + Json.write(call.arguments));
        if (result != null) {
            result.success(null);
        }
    }

    /** A Dart call on a channel; waits up to waitMs for the answer, which may come from a worker thread. */
    public Reply send(String channel, String method, Object arguments, long waitMs) {
        Reply reply = new Reply();
        pump();
        messenger().send(channel, new Call(method, arguments), reply);
        long end = System.currentTimeMillis() + waitMs;
        do {
            pump();
            if (reply.done) {
                break;
            }
            sleep(5);
        } while (System.currentTimeMillis() < end);
        return reply;
    }

    /** The value of a call on nemesis/native that must answer with success. */
    public Object call(String method, Object arguments) {
        Reply reply = send(NATIVE, method, arguments, 10000);
        if (!reply.done || reply.errorCode != null || reply.notImplemented) {
            throw new AssertionError(method + " answered " + (reply.done ? reply.errorCode : "nothing"));
        }
        return reply.value;
    }

    /** The person answers the app's last permission dialog, through the system's own path back. */
    public void answerPermissions(boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        if (allow) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)));
    }

    /** The page or picker the app started last for a result returns. */
    public void answerActivity(int resultCode, Intent data) {
        Intent page = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (resultCode == Activity.RESULT_OK && Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(page.getAction())) {
            // The person allowed the exemption, so from now on the power manager reports it.
            shadowOf(activity.getSystemService(PowerManager.class))
                    .setIgnoringBatteryOptimizations(page.getData().getSchemeSpecificPart(), true);
        }
        shadowOf(activity).receiveResult(page, resultCode, data);
    }

    /** The person leaves the app (Home): the activity pauses and stops. */
    public void home() {
        controller.pause().stop();
    }

    /**
     * The person comes back to the app: from recents (intent null), or through an intent that
     * Android hands to the running singleTop activity through onNewIntent before it resumes.
     */
    public void open(Intent intent) {
        Lifecycle.State state = activity.getLifecycle().getCurrentState();
        if (state == Lifecycle.State.RESUMED) {
            if (intent == null) {
                return;
            }
            controller.pause();
        } else if (!state.isAtLeast(Lifecycle.State.STARTED)) {
            controller.restart();
        }
        if (intent != null) {
            controller.newIntent(intent);
        }
        controller.resume();
    }

    /** The notification the app shows under the id, or null. */
    public Notification notification(int id) {
        for (StatusBarNotification posted : activity.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (posted.getId() == id) {
                return posted.getNotification();
            }
        }
        return null;
    }

    /** The person taps a shown notification: it goes if it auto-cancels, and its content intent opens the app. */
    public void tap(int id) {
        Notification n = notification(id);
        if (n == null) {
            throw new IllegalArgumentException("no notification " + id);
        }
        if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            activity.getSystemService(NotificationManager.class).cancel(id);
        }
        open(shadowOf(n.contentIntent).getSavedIntent());
    }

    /**
     * While the app listens for dictation, the recognition service hears the words: a partial
     * result as each comes, then the final one. No words: it heard nothing (ERROR_NO_MATCH).
     */
    public void say(String words) {
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        if (recognizer == null || shadowOf(recognizer).isDestroyed() || shadowOf(recognizer).getLastRecognizerIntent() == heard) {
            throw new IllegalStateException("not listening");
        }
        // A session ends with its result or error; the next one begins with the next startListening.
        heard = shadowOf(recognizer).getLastRecognizerIntent();
        String text = words.trim();
        if (text.isEmpty()) {
            shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
            return;
        }
        String[] each = text.split("\\s+");
        for (int i = 1; i <= each.length; i++) {
            shadowOf(recognizer).triggerOnPartialResults(recognized(String.join(" ", Arrays.copyOf(each, i))));
        }
        shadowOf(recognizer).triggerOnResults(recognized(String.join(" ", each)));
    }

    private static Bundle recognized(String text) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return results;
    }

    /** Runs what is due on the main thread and on the services, and notes what the app showed. */
    public void pump() {
        // The host's clock follows the real one, as a device's does, and what falls due runs.
        long real = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(real - clock));
        clock = real;
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent started; (started = app.getNextStartedService()) != null; ) {
            if (notifier == null) {
                notifier = Robolectric.buildService(NotifierService.class, started).create();
            }
            notifier.withIntent(started).startCommand(0, 1);
            events.add("service started " + started.getComponent().getShortClassName());
        }
        for (Intent stopped; (stopped = app.getNextStoppedService()) != null; ) {
            if (notifier != null) {
                notifier.destroy();
                notifier = null;
                events.add("service stopped " + stopped.getComponent().getShortClassName());
            }
        }
        for (Intent started; (started = app.getNextStartedActivity()) != null; ) {
            activities.add(started);
            events.add("activity " + started.getAction() + " " + started.getData());
        }
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Map<Integer, Notification> now = new HashMap<>();
        for (StatusBarNotification posted : shadowOf(nm).getActiveNotifications()) {
            now.put(posted.getId(), posted.getNotification());
            if (shown.get(posted.getId()) != posted.getNotification()) {
                Notification n = posted.getNotification();
                events.add("notify " + posted.getId() + " " + n.getChannelId() + " "
                        + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        for (Integer id : shown.keySet()) {
            if (!now.containsKey(id)) {
                events.add("cancel " + id);
            }
        }
        shown.clear();
        shown.putAll(now);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
