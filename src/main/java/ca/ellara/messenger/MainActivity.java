/*
 * Connects a named method channel from the Dart side to native Android features and answers each
 * call through a ChannelResult. One static handler reads the method name and its arguments, then
 * either answers at once or stores the result in a field to be answered later. The deferred cases
 * are permission dialogs, settings screens and the document picker, and their answers come from
 * activity-result callbacks registered in onCreate. Video effects are kept as pairs of fields, a
 * processor and the WebRTC track it sits on, and the lifecycle methods cancel recordings and
 * release players, processors and the call voice effect. Two AndroidKeyStore aliases back the
 * crypto features: an AES-GCM key that wraps and unwraps byte arrays, and an authentication-bound
 * key whose usability bioKeyState probes.
 */
package ca.ellara.messenger;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.UserNotAuthenticatedException;
import android.view.Window;
import android.view.WindowManager;

import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin;
import com.cloudwebrtc.webrtc.LocalTrack;
import com.cloudwebrtc.webrtc.audio.AudioProcessingAdapter;
import com.cloudwebrtc.webrtc.audio.AudioProcessingController;
import com.cloudwebrtc.webrtc.video.LocalVideoTrack;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import unnamed.BaseActivity;
import unnamed.Call;
import unnamed.Channel;
import unnamed.ChannelResult;
import unnamed.Engine;
import unnamed.KeyGenHelper;
import unnamed.ScreenHelper;

public final class MainActivity extends BaseActivity {

    /**
     * Shared accessor object through which other code reads or sets the static foreground flag.
     */
    public static final Companion Companion = new Companion(null);

    /**
     * Its getter and setter only touch the static field, so every MainActivity instance shares the
     * same flag.
     */
    public static final class Companion {
        private Companion() {}

        public final boolean getForeground() {
            return MainActivity.foreground;
        }

        public final void setForeground(boolean value) {
            MainActivity.foreground = value;
        }

        /**
         * The marker argument is ignored and construction just delegates, which is why the field
         * above can pass null.
         */
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    /**
     * Set true in onResume and false in onPause. The field is volatile, so a read on another
     * thread sees the latest write. Because it is static, whichever instance resumed or paused
     * last decides its value.
     */
    private static volatile boolean foreground;

    /**
     * The recorder is built only when getVoice() is first called. onPause and onDestroy call it
     * unconditionally, so it exists by then even if nothing was ever recorded.
     */
    private final Lazy<VoiceRecorder> voiceDelegate;

    private final Lazy<DisguisedRecorder> disguisedDelegate;

    /**
     * Keystore alias of the AES-GCM key used by wrap, unwrap and keyInfo. destroyKeys deletes it,
     * and the next key() call then generates a new one.
     */
    private final String alias;

    /**
     * Keystore alias of the authentication-bound key that bioKeyState probes and bioKeyReset
     * recreates. destroyKeys deletes it too.
     */
    private final String bioAlias;

    /**
     * Non-null only while ring(true) has a looping sound running. It stays null in vibrate or
     * silent mode, or when loopPlayer failed.
     */
    private MediaPlayer ringPlayer;

    /**
     * Non-null only while a ringback tone is looping. ringback(true) does nothing while it is set.
     */
    private MediaPlayer ringbackPlayer;

    /**
     * Created in configureFlutterEngine, so the voice branches null-check it in case a call
     * arrives before that.
     */
    private VoiceInput voiceInput;

    /**
     * Always set and cleared together with pixelTrack. pixelTrack is the track this processor was
     * added to, and detachPixelator needs it to remove the processor again.
     */
    private BackgroundPixelator pixelator;

    private LocalVideoTrack pixelTrack;

    /**
     * Paired with maskTrack the same way as pixelator and pixelTrack, and cleared together by
     * detachMasker.
     */
    private FaceMasker masker;

    private LocalVideoTrack maskTrack;

    /**
     * Created at most once per activity and only toggled afterwards. Releasing it removes it from
     * capture post-processing and sets this back to null.
     */
    private CallVoiceDisguise callVoice;

    /**
     * Null until configureFlutterEngine runs. onPause and onNewIntent check it before sending
     * events to the Dart side.
     */
    private Channel channel;

    /**
     * Each launcher is paired with a pending-result field below, and only one result per kind is
     * held at a time. A new request first answers the older pending result with false, so the Dart
     * side never waits forever on the replaced call.
     */
    private ActivityResultLauncher notifLauncher;

    private ChannelResult notifResult;

    private ActivityResultLauncher batteryLauncher;

    private ChannelResult batteryResult;

    private ActivityResultLauncher saveLauncher;

    private ChannelResult saveResult;

    /**
     * Path of the local file that a pending saveFile copies into the document the user picks. It
     * is set and cleared together with saveResult.
     */
    private String savePath;

    private ActivityResultLauncher micLauncher;

    private ChannelResult micResult;

    private ActivityResultLauncher callPermLauncher;

    private ChannelResult callPermResult;

    /**
     * Deep link taken from the launch intent. initialLink hands it out once and clears it, and
     * links that arrive later go out as onLink events instead.
     */
    private String pendingLink;

    /**
     * Both recorders are lazy, so constructing the activity does no recorder work. The aliases are
     * constants, so every launch finds the same keystore entries.
     */
    public MainActivity() {
        this.voiceDelegate = LazyKt.lazy(() -> newVoice(this));
        this.disguisedDelegate = LazyKt.lazy(() -> newDisguised(this));

        this.alias = "nemesis_master_v1";
        this.bioAlias = "nemesis_bio_canary_v1";
    }

    private VoiceRecorder getVoice() {
        return this.voiceDelegate.getValue();
    }

    private DisguisedRecorder getDisguised() {
        return this.disguisedDelegate.getValue();
    }

    /**
     * The recorder gets the application context rather than the activity.
     */
    private static VoiceRecorder newVoice(final MainActivity activity) {
        return new VoiceRecorder(activity.getApplicationContext());
    }

    /**
     * The disguised recorder is given the app's no-backup files directory, which Android leaves
     * out of automatic backup.
     */
    private static DisguisedRecorder newDisguised(final MainActivity activity) {
        return new DisguisedRecorder(activity.getNoBackupFilesDir());
    }

    /**
     * The order matters. The channel is stored before VoiceInput receives it, and the handler is
     * installed last, so the first call it handles already sees channel and voiceInput set.
     */
    @Override
    public void configureFlutterEngine(Engine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        UpdateInstaller.INSTANCE.register(flutterEngine, this);
        Channel localChannel = new Channel(flutterEngine.messengerHolder.binaryMessenger, "nemesis/native");
        channel = localChannel;
        voiceInput = new VoiceInput(getApplicationContext(), localChannel);
        localChannel.setMethodCallHandler((call, methodResult) -> handleMethodCall(this, call, methodResult));
    }

    /**
     * Dispatches on call.method, and every branch answers exactly once, either now or through a
     * stored result. A name with no case reaches notImplemented. Any exception, including a
     * ClassCastException from an argument of the wrong type, becomes error("native", simple class
     * name). For example, an integer sent to openUrl is answered with error("native",
     * "ClassCastException").
     */
    private static void handleMethodCall(final MainActivity activity, final Call call, final ChannelResult result) {
        final Object args = call.arguments;
        try {
            switch (call.method) {
                case "setAppIcon": {
                    result.success(AppIcon.INSTANCE.set(activity, (String) args));
                    return;
                }
                case "saveFile": {
                    // The argument map carries "path" (source file), "name" (suggested title) and
                    // an optional "mime".
                    Map map = (Map) args;
                    // A save still waiting is answered false before it is replaced, because
                    // onSaveResult will answer only the newest one.
                    ChannelResult pending = activity.saveResult;
                    if (pending != null) {
                        pending.success(Boolean.FALSE);
                    }
                    activity.saveResult = result;
                    activity.savePath = (String) map.get("path");
                    // CREATE_DOCUMENT lets the user choose a destination, and OPENABLE asks for a
                    // URI that can be opened as a stream for copyToUri.
                    Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT")
                            .addCategory("android.intent.category.OPENABLE");
                    Object mime = map.get("mime");
                    // A missing or non-string mime falls back to the generic binary type on the
                    // next line.
                    String type = mime instanceof String ? (String) mime : null;
                    intent.setType(type == null ? "application/octet-stream" : type)
                            .putExtra("android.intent.extra.TITLE", (String) map.get("name"));
                    try {
                        activity.saveLauncher.launch(intent);
                    } catch (Exception e) {
                        activity.saveResult = null;
                        activity.savePath = null;
                        result.success(Boolean.FALSE);
                    }
                    return;
                }
                case "bootCount": {
                    // Reads the global boot_count setting and answers -1 when it is missing.
                    result.success(Settings.Global.getInt(activity.getContentResolver(), "boot_count", -1));
                    return;
                }
                case "destroyKeys": {
                    // The keystore must be loaded with a null parameter before entries can be
                    // deleted.
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);
                    // A failed delete of one alias is ignored so the other alias is still tried,
                    // and the call answers true either way.
                    for (String name : CollectionsKt.listOf(new String[]{activity.alias, activity.bioAlias})) {
                        try {
                            keyStore.deleteEntry(name);
                        } catch (Exception e) {
                        }
                    }
                    result.success(Boolean.TRUE);
                    return;
                }
                case "setAlertSound": {
                    NotifierService.Companion companion = NotifierService.Companion;
                    // A non-string or null argument selects the "chirp" sound.
                    String sound = args instanceof String ? (String) args : null;
                    companion.setAlertSound(activity, sound != null ? sound : "chirp");
                    // ensureChannels runs after setAlertSound, so the new sound setting is already
                    // stored when it runs.
                    companion.ensureChannels(activity);
                    result.success(Boolean.TRUE);
                    return;
                }
                case "incomingCall": {
                    // Only an exact Boolean.TRUE posts the call notification. false, null or any
                    // other value clears it and stops showing the activity over the lock screen.
                    if (Intrinsics.areEqual(args, Boolean.TRUE)) {
                        NotifierService.Companion.notifyCall(activity);
                    } else {
                        NotifierService.Companion.clearCall(activity);
                        activity.showOverLock(false);
                    }
                    result.success(Boolean.TRUE);
                    return;
                }
                case "bioKeyReset": {
                    // bioKeyReset swallows its own delete and create failures, so this branch
                    // answers true unless loading the keystore throws.
                    activity.bioKeyReset();
                    result.success(Boolean.TRUE);
                    return;
                }
                case "bioKeyState": {
                    result.success(activity.bioKeyState());
                    return;
                }
                case "batteryExempt": {
                    result.success(activity.batteryExempt());
                    return;
                }
                case "moveToBack": {
                    // With true, the whole task goes to the background even when this activity is
                    // not its root.
                    activity.moveTaskToBack(true);
                    result.success(Boolean.TRUE);
                    return;
                }
                case "voiceStart": {
                    // Without the microphone permission this answers false without asking for it.
                    // A null voiceInput also answers false.
                    if (!activity.micGranted()) {
                        result.success(Boolean.FALSE);
                    } else {
                        VoiceInput input = activity.voiceInput;
                        result.success(input != null
                                && input.start(args instanceof String ? (String) args : null));
                    }
                    return;
                }
                case "openUrl": {
                    // openUrl answers false for any scheme other than http or https.
                    result.success(activity.openUrl((String) args));
                    return;
                }
                case "ringback": {
                    // Only Boolean.TRUE starts the tone, and any other value stops it.
                    activity.ringback(Intrinsics.areEqual(args, Boolean.TRUE));
                    result.success(Boolean.TRUE);
                    return;
                }
                case "inCall": {
                    AudioManager audio = (AudioManager) activity.getSystemService("audio");
                    // Entering a call keeps the screen on and clears a microphone mute. A failure
                    // to unmute is ignored so the call setup still answers true.
                    if (Intrinsics.areEqual(args, Boolean.TRUE)) {
                        // The volume keys control call volume.
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                        try {
                            if (audio.isMicrophoneMute()) {
                                audio.setMicrophoneMute(false);
                            }
                        } catch (Exception e) {
                        }
                    } else {
                        // Leaving a call undoes each step above, drops the lock-screen display and
                        // also stops any ringback still playing.
                        activity.showOverLock(false);
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        // Gives the volume keys back to the default stream.
                        activity.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
                        activity.ringback(false);
                    }
                    result.success(Boolean.TRUE);
                    return;
                }
                case "callPerms": {
                    // Microphone is always required, and camera is added when the argument is
                    // Boolean.TRUE. For example, true with only the microphone granted requests
                    // just CAMERA.
                    ArrayList<String> perms = CollectionsKt.arrayListOf(new String[]{"android.permission.RECORD_AUDIO"});
                    if (Intrinsics.areEqual(args, Boolean.TRUE)) {
                        perms.add("android.permission.CAMERA");
                    }
                    ArrayList<String> missing = new ArrayList<>();
                    for (String permission : perms) {
                        if (ContextCompat.checkSelfPermission(activity, permission)
                                != PackageManager.PERMISSION_GRANTED) {
                            missing.add(permission);
                        }
                    }
                    // When everything is already granted the answer is true at once and no dialog
                    // appears. Otherwise only the missing permissions are requested, and
                    // onCallPermsResult answers.
                    if (missing.isEmpty()) {
                        result.success(Boolean.TRUE);
                    } else {
                        ChannelResult pending = activity.callPermResult;
                        if (pending != null) {
                            pending.success(Boolean.FALSE);
                        }
                        activity.callPermResult = result;
                        activity.callPermLauncher.launch(missing.toArray(new String[0]));
                    }
                    return;
                }
                case "voiceStop": {
                    VoiceInput input = activity.voiceInput;
                    if (input != null) {
                        input.stop();
                    }
                    result.success(Boolean.TRUE);
                    return;
                }
                case "unwrap": {
                    // The argument must be a byte array laid out as wrap produces it. A bad tag or
                    // a short input throws and is reported through the error branch.
                    result.success(activity.unwrap((byte[]) args));
                    return;
                }
                case "requestNotificationPermission": {
                    // Below API 33 there is no runtime notification permission, and when it is
                    // already granted there is nothing to ask. In both cases the answer is the
                    // current enabled state.
                    if (Build.VERSION.SDK_INT >= 33
                            && ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS")
                                    != PackageManager.PERMISSION_GRANTED) {
                        ChannelResult pending = activity.notifResult;
                        if (pending != null) {
                            pending.success(Boolean.FALSE);
                        }
                        activity.notifResult = result;
                        // onNotifResult answers this stored result after the dialog closes.
                        activity.notifLauncher.launch("android.permission.POST_NOTIFICATIONS");
                    } else {
                        result.success(activity.notificationsEnabled());
                    }
                    return;
                }
                case "recStart": {
                    // An argument of exactly false uses the plain recorder, and any other value,
                    // null included, uses the disguised one. Without the microphone permission the
                    // answer is false and neither recorder is touched.
                    result.success(activity.micGranted() && (Intrinsics.areEqual(args, Boolean.FALSE)
                            ? activity.getVoice().start() : activity.getDisguised().start()));
                    return;
                }
                case "keyInfo": {
                    result.success(activity.keyInfo());
                    return;
                }
                case "appIcon": {
                    result.success(AppIcon.INSTANCE.current(activity));
                    return;
                }
                case "voiceCancel": {
                    VoiceInput input = activity.voiceInput;
                    if (input != null) {
                        input.cancel();
                    }
                    result.success(Boolean.TRUE);
                    return;
                }
                case "recCancel": {
                    // Both recorders are cancelled because the call does not say which one is
                    // running.
                    activity.getVoice().cancel();
                    activity.getDisguised().cancel();
                    result.success(Boolean.TRUE);
                    return;
                }
                case "voiceAvailable": {
                    VoiceInput input = activity.voiceInput;
                    result.success(input != null && input.available());
                    return;
                }
                case "pixelate": {
                    Map map = (Map) args;
                    // Answers the status string from attachPixelator: "off", "notrack", "ok" or
                    // "fallback".
                    result.success(activity.attachPixelator((String) map.get("track"),
                            Intrinsics.areEqual(map.get("on"), Boolean.TRUE)));
                    return;
                }
                case "ring": {
                    activity.ring(Intrinsics.areEqual(args, Boolean.TRUE));
                    result.success(Boolean.TRUE);
                    return;
                }
                case "wrap": {
                    result.success(activity.wrap((byte[]) args));
                    return;
                }
                case "requestMic": {
                    if (activity.micGranted()) {
                        result.success(Boolean.TRUE);
                    } else {
                        ChannelResult pending = activity.micResult;
                        if (pending != null) {
                            pending.success(Boolean.FALSE);
                        }
                        activity.micResult = result;
                        activity.micLauncher.launch("android.permission.RECORD_AUDIO");
                    }
                    return;
                }
                case "openAlertSettings": {
                    Intent settings;
                    if (activity.notificationsEnabled()) {
                        // When app notifications are on, opens the settings page of the message
                        // channel that matches the current alert sound. "chirp" picks one channel
                        // id and any other sound picks the other.
                        settings = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS")
                                .putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName())
                                .putExtra("android.provider.extra.CHANNEL_ID",
                                        Intrinsics.areEqual(NotifierService.Companion.alertSound(activity), "chirp")
                                                ? "arcanum_messages_chirp_v1" : "nemesis_messages_v2");
                    } else {
                        // When notifications are off for the whole app, the app-level notification
                        // page is opened instead.
                        settings = new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                                .putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
                    }
                    // startActivity throws when no activity handles the intent, and that case is
                    // answered as false.
                    try {
                        activity.startActivity(settings);
                        result.success(Boolean.TRUE);
                    } catch (Exception e) {
                        result.success(Boolean.FALSE);
                    }
                    return;
                }
                case "callVoiceFx": {
                    Map map = (Map) args;
                    // A release of true takes priority over on inside callVoiceFx.
                    result.success(activity.callVoiceFx(Intrinsics.areEqual(map.get("on"), Boolean.TRUE),
                            Intrinsics.areEqual(map.get("release"), Boolean.TRUE)));
                    return;
                }
                case "requestCameraPermission": {
                    // The answer is the permission state before any dialog. The outcome of the
                    // request started with code 42 is not reported through this call.
                    boolean granted = ContextCompat.checkSelfPermission(activity, "android.permission.CAMERA")
                            == PackageManager.PERMISSION_GRANTED;
                    if (!granted) {
                        ActivityCompat.requestPermissions(activity, new String[]{"android.permission.CAMERA"}, 42);
                    }
                    result.success(granted);
                    return;
                }
                case "setLanguage": {
                    String language = args instanceof String ? (String) args : null;
                    // A null or non-string language is passed on as an empty string, and the
                    // notification channels are re-ensured afterwards.
                    AppLanguage.INSTANCE.set(activity, language == null ? "" : language);
                    NotifierService.Companion.ensureChannels(activity);
                    result.success(Boolean.TRUE);
                    return;
                }
                case "stopNotifier": {
                    NotifierService.Companion.stop(activity);
                    result.success(Boolean.TRUE);
                    return;
                }
                case "faceMask": {
                    Map map = (Map) args;
                    String track = (String) map.get("track");
                    boolean on = Intrinsics.areEqual(map.get("on"), Boolean.TRUE);
                    // The variant is read as a Number, so either an Integer or a Long from the
                    // channel works. A missing variant becomes 0.
                    Number variant = (Number) map.get("variant");
                    result.success(activity.faceMask(track, on, variant != null ? variant.intValue() : 0));
                    return;
                }
                case "setSecure": {
                    // The argument is unboxed to boolean, so a null argument throws and is
                    // answered through the error branch.
                    activity.applySecure((Boolean) args);
                    result.success(Boolean.TRUE);
                    return;
                }
                case "clearNotifications": {
                    NotifierService.Companion.clear(activity);
                    result.success(Boolean.TRUE);
                    return;
                }
                case "notificationsEnabled": {
                    result.success(activity.notificationsEnabled());
                    return;
                }
                case "requestBatteryExemption": {
                    // An app that is already exempt is answered true at once, with no screen
                    // shown.
                    if (activity.batteryExempt()) {
                        result.success(Boolean.TRUE);
                    } else {
                        ChannelResult pending = activity.batteryResult;
                        if (pending != null) {
                            pending.success(Boolean.FALSE);
                        }
                        activity.batteryResult = result;
                        try {
                            // Tries the per-app exemption dialog first, addressed by a package:
                            // URI. onBatteryResult answers when the launched screen returns.
                            activity.batteryLauncher.launch(new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (Exception e) {
                            // Fall back to the system-wide battery optimization list.
                            try {
                                activity.batteryLauncher.launch(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
                            } catch (Exception e1) {
                                // Both launches failed, so the pending result is cleared and
                                // answered false here.
                                activity.batteryResult = null;
                                result.success(Boolean.FALSE);
                            }
                        }
                    }
                    return;
                }
                case "recStop": {
                    // A disguised recording is stopped on a new thread, and stopDisguised posts
                    // the answer back. The plain recorder is stopped inline. Either way the answer
                    // is {"data", "ms"} or null when stop returns nothing.
                    if (activity.getDisguised().getRecording()) {
                        new Thread(() -> stopDisguised(activity, result)).start();
                    } else {
                        Pair stopped = activity.getVoice().stop();
                        Map map;
                        if (stopped == null) {
                            map = null;
                        } else {
                            map = MapsKt.mapOf(new Pair[]{
                                    new Pair("data", stopped.component1()),
                                    new Pair("ms", stopped.component2())});
                        }
                        result.success(map);
                    }
                    return;
                }
                case "initialLink": {
                    // The link is handed out once. A second call answers null unless a new launch
                    // intent set it again.
                    result.success(activity.pendingLink);
                    activity.pendingLink = null;
                    return;
                }
                case "openConnSettings": {
                    Intent settings;
                    if (activity.notificationsEnabled()) {
                        // Opens the settings page of the service channel, or the app-level page
                        // when notifications are off.
                        settings = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS")
                                .putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName())
                                .putExtra("android.provider.extra.CHANNEL_ID", "bs_service");
                    } else {
                        settings = new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                                .putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
                    }
                    try {
                        activity.startActivity(settings);
                        result.success(Boolean.TRUE);
                    } catch (Exception e) {
                        result.success(Boolean.FALSE);
                    }
                    return;
                }
                case "openFullScreenSettings": {
                    Intent full;
                    // From API 34 there is a dedicated page for the full-screen intent permission,
                    // and older versions open the app notification page.
                    if (Build.VERSION.SDK_INT >= 34) {
                        full = new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT",
                                Uri.parse("package:" + activity.getPackageName()));
                    } else {
                        full = new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                                .putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
                    }
                    try {
                        activity.startActivity(full);
                        result.success(Boolean.TRUE);
                    } catch (Exception e) {
                        // If the first page cannot be opened, the app notification page is tried.
                        // Only when that also fails is the answer false.
                        try {
                            activity.startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                                    .putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName()));
                            result.success(Boolean.TRUE);
                        } catch (Exception e1) {
                            result.success(Boolean.FALSE);
                        }
                    }
                    return;
                }
                case "startNotifier": {
                    Map map = (Map) args;
                    // Passes the server, pin and token strings from the map unchanged. A missing
                    // key gives null.
                    NotifierService.Companion.start(activity, (String) map.get("server"), (String) map.get("pin"),
                            (String) map.get("token"));
                    result.success(Boolean.TRUE);
                    return;
                }
                case "canFullScreen": {
                    result.success(NotifierService.Companion.canFullScreen(activity));
                    return;
                }
                case "notifyNew": {
                    // Any non-Integer argument, null included, counts as 1.
                    Integer count = args instanceof Integer ? (Integer) args : null;
                    NotifierService.Companion.notifyNew(activity, count != null ? count.intValue() : 1);
                    result.success(Boolean.TRUE);
                    return;
                }
                case "alertLevel": {
                    result.success(NotifierService.Companion.alertLevel(activity));
                    return;
                }
                case "alertSound": {
                    result.success(NotifierService.Companion.alertSound(activity));
                    return;
                }
                case "micGranted": {
                    result.success(activity.micGranted());
                    return;
                }
                default:
                    break;
            }
            // Reached only by the default case, because every named case returns.
            result.notImplemented();
        } catch (Exception e) {
            // Only the exception's simple class name is sent back, with no details object.
            result.error("native", e.getClass().getSimpleName(), null);
        }
    }

    /**
     * Runs on the worker thread started by recStop. The answer is posted to the UI thread, where
     * every other branch answers too.
     */
    private static void stopDisguised(final MainActivity activity, final ChannelResult result) {
        final Pair stopped = activity.getDisguised().stop();
        activity.runOnUiThread(() -> {
            Map map;
            if (stopped == null) {
                map = null;
            } else {
                map = MapsKt.mapOf(new Pair[]{
                        new Pair("data", stopped.getFirst()),
                        new Pair("ms", stopped.getSecond())});
            }
            result.success(map);
        });
    }

    /**
     * Runs on the worker thread started by onSaveResult. It copies the file at path into the
     * chosen URI, opened in "w" mode, and closes both streams on success and on failure. Any
     * exception, including a null output stream, makes the answer false, and the answer is posted
     * back to the UI thread.
     */
    private static void copyToUri(final String path, final MainActivity activity, final Uri uri, final ChannelResult result) {
        boolean ok;
        try {
            FileInputStream input = new FileInputStream(path);
            try {
                OutputStream output = activity.getContentResolver().openOutputStream(uri, "w");
                Objects.requireNonNull(output);
                try {
                    // The buffer is 262144 bytes, which is 256 KiB per read.
                    ByteStreamsKt.copyTo(input, output, 262144);
                } catch (Throwable e) {
                    CloseableKt.closeFinally(output, e);
                    throw e;
                }
                output.close();
            } catch (Throwable e) {
                CloseableKt.closeFinally(input, e);
                throw e;
            }
            input.close();
            ok = true;
        } catch (Exception e) {
            ok = false;
        }
        final boolean copied = ok;
        activity.runOnUiThread(() -> result.success(copied));
    }

    /**
     * The answer re-reads the app's notification state instead of using the granted flag. The
     * stored result is cleared so it is answered only once.
     */
    private static void onNotifResult(MainActivity activity, Boolean granted) {
        ChannelResult pending = activity.notifResult;
        if (pending != null) {
            pending.success(activity.notificationsEnabled());
        }
        activity.notifResult = null;
    }

    /**
     * Forwards the dialog's grant flag as the answer, then clears the stored result.
     */
    private static void onMicResult(MainActivity activity, Boolean granted) {
        ChannelResult pending = activity.micResult;
        if (pending != null) {
            pending.success(granted);
        }
        activity.micResult = null;
    }

    private static void onCallPermsResult(MainActivity activity, Map<String, Boolean> results) {
        ChannelResult pending = activity.callPermResult;
        if (pending != null) {
            // Every returned permission must be granted. An empty map is an interrupted or
            // dismissed request and counts as a refusal.
            boolean allGranted = !results.isEmpty();
            // For example, {RECORD_AUDIO: true, CAMERA: false} answers false, and {RECORD_AUDIO:
            // true} answers true.
            for (Boolean value : results.values()) {
                if (!value) {
                    allGranted = false;
                    break;
                }
            }
            pending.success(allGranted);
        }
        // Cleared even when nothing was pending, so a stale result cannot be answered twice.
        activity.callPermResult = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // FLAG_SECURE is set before super.onCreate, so the window is secure before any content is
        // drawn. setSecure can clear it later.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        if (Build.VERSION.SDK_INT >= 33) {
            ScreenHelper.install(this);
        }

        // Launchers must be registered during onCreate, before the activity is started, or the
        // Activity Result API throws. That is why all five are created here.
        super.onCreate(savedInstanceState);

        this.notifLauncher = this.registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                result -> onNotifResult(this, result));

        this.batteryLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> onBatteryResult(this, result));

        this.saveLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> onSaveResult(this, result));

        this.micLauncher = this.registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                result -> onMicResult(this, result));

        this.callPermLauncher = this.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                result -> onCallPermsResult(this, result));

        // The launch intent's deep link waits in pendingLink until the Dart side asks for it with
        // initialLink.
        this.pendingLink = this.linkFrom(this.getIntent());
        Intent intent = this.getIntent();
        // An intent marked as an incoming call makes the activity show over the lock screen and
        // turn the screen on.
        if (intent != null && intent.getBooleanExtra("arcanum_incoming_call", false)) {
            this.showOverLock(true);
        }
    }

    /**
     * Ignores the returned ActivityResult and answers with the exemption state read again from
     * PowerManager.
     */
    private static void onBatteryResult(MainActivity activity, ActivityResult r) {
        ChannelResult pending = activity.batteryResult;
        if (pending != null) {
            pending.success(activity.batteryExempt());
        }
        activity.batteryResult = null;
    }

    /**
     * The pending state is read and cleared first, so each pending save is answered once even if
     * this callback returns early.
     */
    private static void onSaveResult(MainActivity activity, ActivityResult r) {
        ChannelResult saved = activity.saveResult;
        String path = activity.savePath;
        Uri uri = null;
        activity.saveResult = null;
        activity.savePath = null;
        Intent data = r.getData();
        if (data != null) {
            uri = data.getData();
        }
        if (saved == null) {
            return;
        }
        // The copy runs off the main thread and answers from there; every other outcome answers
        // false here.
        if (r.getResultCode() == Activity.RESULT_OK && uri != null && path != null) {
            final Uri target = uri;
            new Thread(() -> copyToUri(path, activity, target, saved)).start();
            return;
        }
        saved.success(Boolean.FALSE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Becomes false again in onPause. Companion readers see it through the shared static
        // field.
        foreground = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        foreground = false;
        // Any recording is cancelled when the activity leaves the foreground. The Dart side is
        // told with onRecordCancelled, and no reply is expected. The recorder getters create both
        // recorders here if they did not exist yet.
        if (this.getVoice().getRecording() || this.getDisguised().getRecording()) {
            this.getVoice().cancel();
            this.getDisguised().cancel();
            Channel current = this.channel;
            if (current != null) {
                current.invokeMethod("onRecordCancelled", null, null);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Everything that holds audio, players, video processors or the call voice effect is
        // released before super.onDestroy. callVoiceFx(false, true) takes the release path.
        getVoice().cancel();
        getDisguised().cancel();
        VoiceInput input = this.voiceInput;
        if (input != null) {
            input.cancel();
        }
        ring(false);
        ringback(false);
        detachPixelator();
        detachMasker();
        callVoiceFx(false, true);
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the launch one.
        this.setIntent(intent);
        if (intent.getBooleanExtra("arcanum_incoming_call", false)) {
            this.showOverLock(true);
        }

        // A link in a new intent is sent straight to the Dart side as onLink, not stored in
        // pendingLink. If the channel does not exist yet, the link is dropped.
        String link = this.linkFrom(intent);
        if (link != null) {
            Channel current = this.channel;
            if (current != null) {
                current.invokeMethod("onLink", link, null);
            }
        }
    }

    /**
     * Returns the full URI string only when the intent's data uses the app's own link scheme. A
     * null intent, missing data or another scheme gives null.
     */
    private final String linkFrom(Intent intent) {
        if (intent == null) {
            return null;
        } else {
            Uri data = intent.getData();
            return data != null && Intrinsics.areEqual(data.getScheme(), "postfend-messenger") ? data.toString() : null;
        }
    }

    private final void applySecure(boolean secure) {
        // runOnUiThread runs the block at once when it is already on the UI thread, and otherwise
        // posts it there.
        runOnUiThread(() -> {
            if (secure) {
                // On API 33+ the recents thumbnail is also turned off while secure.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
            if (Build.VERSION.SDK_INT >= 33) {
                setRecentsScreenshotEnabled(!secure);
            }
        });
    }

    /**
     * Returns a status string. A null track id detaches fully and answers "off". off for the
     * attached track only disables the pixelator and keeps it in place. off for any other id
     * detaches. on with an id that is not a local video track answers "notrack". Otherwise it
     * answers "ok", or "fallback" when the pixelator reports its model is not loaded.
     */
    private final String attachPixelator(String trackId, boolean on) {
        if (trackId == null) {
            this.detachPixelator();
            return "off";
        }
        if (!on) {
            BackgroundPixelator current = this.pixelator;
            if (current != null) {
                LocalTrack currentTrack = this.pixelTrack;
                // The ids are compared, not the objects, so turning it off with the same id keeps
                // the processor attached for a quick re-enable.
                if (Intrinsics.areEqual(currentTrack != null ? currentTrack.id() : null, trackId)) {
                    current.setEnabled(false);
                    return "off";
                }
            }
            this.detachPixelator();
            return "off";
        }
        FlutterWebRTCPlugin plugin = FlutterWebRTCPlugin.sharedSingleton;
        // The track is looked up in the WebRTC plugin's shared instance. If there is no plugin, or
        // the track is not a local video track, the answer is "notrack".
        LocalTrack localTrack = plugin != null ? plugin.getLocalTrack(trackId) : null;
        LocalVideoTrack track = localTrack instanceof LocalVideoTrack ? (LocalVideoTrack) localTrack : null;
        if (track == null) {
            return "notrack";
        }
        // The objects are compared by reference, so a new track object with the same id still gets
        // a new pixelator.
        if (this.pixelTrack != track) {
            this.detachPixelator();
            BackgroundPixelator created = new BackgroundPixelator(this.getApplicationContext());
            track.addProcessor(created);
            this.pixelator = created;
            this.pixelTrack = track;
            // Re-add the masker so it runs after the pixelator on the same track.
            FaceMasker currentMasker = this.masker;
            if (currentMasker != null && this.maskTrack == track) {
                track.removeProcessor(currentMasker);
                track.addProcessor(currentMasker);
            }
        }
        BackgroundPixelator active = this.pixelator;
        if (active != null) {
            active.setEnabled(true);
        }
        // For example, a pixelator whose getModelOk() is false answers "fallback" even though it
        // was enabled.
        return active != null && active.getModelOk() ? "ok" : "fallback";
    }

    /**
     * Removes the processor from its track before closing it, then clears both fields so a later
     * attach starts fresh. It does nothing when no pixelator exists.
     */
    private final void detachPixelator() {
        BackgroundPixelator current = this.pixelator;
        if (current == null) {
            return;
        }
        LocalVideoTrack track = this.pixelTrack;
        if (track != null) {
            track.removeProcessor(current);
        }
        current.close();
        this.pixelator = null;
        this.pixelTrack = null;
    }

    /**
     * Follows the same status rules as attachPixelator and also applies the variant. A new masker
     * is added after whatever processors are already on the track, so it runs after an existing
     * pixelator.
     */
    private final String faceMask(String trackId, boolean on, int variant) {
        if (trackId == null) {
            this.detachMasker();
            return "off";
        }
        if (!on) {
            FaceMasker current = this.masker;
            if (current != null) {
                LocalTrack currentTrack = this.maskTrack;
                if (Intrinsics.areEqual(currentTrack != null ? currentTrack.id() : null, trackId)) {
                    current.setEnabled(false);
                    return "off";
                }
            }
            this.detachMasker();
            return "off";
        }
        FlutterWebRTCPlugin plugin = FlutterWebRTCPlugin.sharedSingleton;
        LocalTrack localTrack = plugin != null ? plugin.getLocalTrack(trackId) : null;
        LocalVideoTrack track = localTrack instanceof LocalVideoTrack ? (LocalVideoTrack) localTrack : null;
        if (track == null) {
            return "notrack";
        }
        if (this.maskTrack != track) {
            this.detachMasker();
            FaceMasker created = new FaceMasker(this.getApplicationContext());
            track.addProcessor(created);
            this.masker = created;
            this.maskTrack = track;
        }
        FaceMasker active = this.masker;
        if (active != null) {
            // The variant is set before enabling, so the first enabled frames use the requested
            // variant. It is also updated on an already attached masker.
            active.setVariant(variant);
            active.setEnabled(true);
        }
        return active != null && active.getModelOk() ? "ok" : "fallback";
    }

    /**
     * Mirrors detachPixelator: remove from the track, close, then clear both fields. It does
     * nothing when there is no masker.
     */
    private final void detachMasker() {
        FaceMasker current = this.masker;
        if (current == null) {
            return;
        }
        LocalVideoTrack track = this.maskTrack;
        if (track != null) {
            track.removeProcessor(current);
        }
        current.close();
        this.masker = null;
        this.maskTrack = null;
    }

    /**
     * Returns "on", "off" or "unavailable". Any failure while looking up the WebRTC audio
     * processing controller counts as having no controller. release always ends with "off" and a
     * null callVoice. Without a controller, a request to enable answers "unavailable". Otherwise
     * the single processor is created and registered once, then toggled.
     */
    private final String callVoiceFx(boolean enable, boolean release) {
        AudioProcessingController controller;
        try {
            FlutterWebRTCPlugin plugin = FlutterWebRTCPlugin.sharedSingleton;
            if (plugin != null) {
                controller = plugin.getAudioProcessingController();
            } else {
                controller = null;
            }
        } catch (Throwable e) {
            controller = null;
        }

        if (release) {
            CallVoiceDisguise current = this.callVoice;
            if (current != null) {
                // The processor is disabled before it is removed, so it is switched off even when
                // the controller is missing or removal throws.
                current.setEnabled(false);
                if (controller != null) {
                    try {
                        AudioProcessingAdapter adapter = controller.capturePostProcessing;
                        if (adapter != null) {
                            adapter.removeProcessor(current);
                        }
                    } catch (Throwable e) {
                    }
                }
            }
            this.callVoice = null;
            return "off";
        }

        if (controller == null) {
            return enable ? "unavailable" : "off";
        }
        // Later calls reuse the registered processor and only change its enabled state.
        CallVoiceDisguise voice = this.callVoice;
        if (voice == null) {
            voice = new CallVoiceDisguise();
            controller.capturePostProcessing.addProcessor(voice);
            this.callVoice = voice;
        }
        voice.setEnabled(enable);
        return enable ? "on" : "off";
    }

    /**
     * Returns the existing secret key under alias when there is one. Otherwise it tries three ways
     * in turn: keyGen with StrongBox, keyGen without StrongBox, and finally a plain AES-256 GCM
     * spec. Any exception in one attempt moves to the next, and an exception in the last one
     * propagates.
     */
    private final SecretKey key() throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // getKey returns null when the alias is missing. A non-secret entry is also treated as
        // missing.
        Key existing = keyStore.getKey(this.alias, null);
        SecretKey found = existing instanceof SecretKey ? (SecretKey) existing : null;
        if (found != null) {
            return found;
        }

        try {
            return keyGen(this, true);
        } catch (Exception e) {
            try {
                return keyGen(this, false);
            } catch (Exception e1) {
                // The last fallback uses only the basic GCM and 256-bit settings, with no
                // StrongBox or extra options.
                KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(this.alias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes("GCM")
                        .setEncryptionPaddings("NoPadding")
                        .setKeySize(256)
                        .build();
                KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                generator.init(spec);
                return generator.generateKey();
            }
        }
    }

    // Output layout: IV followed by the ciphertext.
    private final byte[] wrap(byte[] pin) throws GeneralSecurityException, IOException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The key demands randomized encryption, so the keystore picks the IV and getIV() must be
        // read after init.
        cipher.init(Cipher.ENCRYPT_MODE, this.key());
        byte[] iv = cipher.getIV();
        // In GCM the 16-byte tag is appended to the ciphertext. For example, a 32-byte input with
        // a 12-byte IV gives ct of 48 bytes and out of 60 bytes.
        byte[] ct = cipher.doFinal(pin);
        byte[] out = Arrays.copyOf(iv, iv.length + ct.length);
        System.arraycopy(ct, 0, out, iv.length, ct.length);
        return out;
    }

    /**
     * The first 12 bytes are used as the IV, and the tag is taken as 128 bits at the end of the
     * rest. For example, a 60-byte input decrypts bytes 12 to 59 back to 32 bytes. A wrong key or
     * altered bytes make doFinal throw.
     */
    private final byte[] unwrap(byte[] wrapped) throws GeneralSecurityException, IOException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, this.key(), new GCMParameterSpec(128, wrapped, 0, 12));
        return cipher.doFinal(wrapped, 12, wrapped.length - 12);
    }

    /**
     * Builds the master key under alias with randomized encryption required. StrongBox and the
     * extra options apply only on API 28 and above. An exception here sends key() on to its next
     * attempt.
     */
    private static SecretKey keyGen(MainActivity activity, boolean strongBox)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        // The key lives only under this alias, so deleting the alias makes anything wrapped before
        // it unreadable.
        KeyGenParameterSpec.Builder spec =
                new KeyGenParameterSpec.Builder(activity.alias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes("GCM")
                        .setEncryptionPaddings("NoPadding")
                        .setKeySize(256)
                        .setRandomizedEncryptionRequired(true);
        // When the StrongBox attempt fails at generation, key() calls this again with strongBox
        // false.
        if (strongBox && Build.VERSION.SDK_INT >= 28) {
            KeyGenHelper.enableStrongBox(spec);
        }

        if (Build.VERSION.SDK_INT >= 28) {
            KeyGenHelper.applyModernOptions(spec);
        }

        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        generator.init(spec.build());
        return generator.generateKey();
    }

    /**
     * key() creates the master key if it is missing, so this call can generate it. The hardware
     * level is read through a KeyInfo spec from the AndroidKeyStore factory.
     */
    private final Map<String, Object> keyInfo() throws GeneralSecurityException, IOException {
        SecretKey k = this.key();
        SecretKeyFactory factory = SecretKeyFactory.getInstance(k.getAlgorithm(), "AndroidKeyStore");
        KeyInfo info = (KeyInfo) factory.getKeySpec(k, KeyInfo.class);
        // Before API 31 only isInsideSecureHardware is available, so any secure hardware is
        // reported as "TEE".
        String level = info.isInsideSecureHardware() ? "TEE" : "software";
        if (Build.VERSION.SDK_INT >= 31) {
            // Levels other than these two, the unknown ones included, are reported as software.
            switch (info.getSecurityLevel()) {
                case KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT:
                    level = "TEE";
                    break;
                case KeyProperties.SECURITY_LEVEL_STRONGBOX:
                    level = "StrongBox";
                    break;
                default:
                    level = "software";
            }
        }

        // Answers a one-entry map, for example {"level": "StrongBox"}.
        return Collections.<String, Object>singletonMap("level", level);
    }

    /**
     * Only http and https URIs are opened, and anything else answers false. BROWSABLE limits the
     * match to activities that accept browser links. NEW_TASK starts the viewer in its own task.
     */
    private final boolean openUrl(String url) {
        Uri uri = Uri.parse(url);
        if (!Intrinsics.areEqual(uri.getScheme(), "http") && !Intrinsics.areEqual(uri.getScheme(), "https")) {
            return false;
        }
        try {
            this.startActivity(new Intent("android.intent.action.VIEW", uri)
                    .addCategory("android.intent.category.BROWSABLE")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks the permission only and never shows a dialog. requestMic and callPerms do the asking.
     */
    private final boolean micGranted() {
        return ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO")
                == PackageManager.PERMISSION_GRANTED;
    }

    private final boolean notificationsEnabled() {
        return NotificationManagerCompat.from(this).areNotificationsEnabled();
    }

    /**
     * "power" is the power service. The answer is true when this package is on the battery
     * optimization exemption list.
     */
    private final boolean batteryExempt() {
        PowerManager power = (PowerManager) this.getSystemService("power");
        return power.isIgnoringBatteryOptimizations(this.getPackageName());
    }

    /**
     * Plays a raw resource in a loop at the given volume with the given usage. Any failure returns
     * null, which the callers store as "not playing". The descriptor is closed once setDataSource
     * has been given its file descriptor.
     */
    private final MediaPlayer loopPlayer(int resId, int usage, float volume) {
        try {
            AssetFileDescriptor descriptor = getResources().openRawResourceFd(resId);
            MediaPlayer player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(usage)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            player.setLooping(true);
            player.setVolume(volume, volume);
            // prepare is synchronous, so start can follow at once.
            player.prepare();
            player.start();
            return player;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * ring(false) stops and releases the player in separate try blocks, so release is still
     * attempted when stop throws, and then it cancels vibration. ring(true) does nothing while a
     * player exists. In vibrate mode the player stays null, so another ring(true) restarts the
     * vibration.
     */
    private final void ring(boolean on) {
        Vibrator vibrator;
        if (Build.VERSION.SDK_INT >= 31) {
            vibrator = ((VibratorManager) getSystemService("vibrator_manager")).getDefaultVibrator();
        } else {
            vibrator = (Vibrator) getSystemService("vibrator");
        }
        MediaPlayer player = this.ringPlayer;
        if (!on) {
            if (player != null) {
                try {
                    player.stop();
                } catch (Exception e) {
                }
            }
            try {
                if (player != null) {
                    player.release();
                }
            } catch (Exception e) {
            }
            this.ringPlayer = null;
            vibrator.cancel();
            return;
        }
        if (player == null) {
            int ringerMode = ((AudioManager) getSystemService("audio")).getRingerMode();
            // Silent mode: neither sound nor vibration; vibrate mode: vibration only.
            if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
                if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                    this.ringPlayer = loopPlayer(R.raw.call_ring, AudioAttributes.USAGE_NOTIFICATION_RINGTONE, 1.0F);
                }
                try {
                    // The timings read as 0 ms off, 700 ms on, 900 ms off, and repeat index 0
                    // loops the whole 1.6-second pattern until cancel.
                    vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0L, 700L, 900L}, 0));
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * The tone is started only once, and repeat calls while it plays do nothing. It plays at 0.7
     * volume with the call-signalling usage. Stopping releases the player and clears the field, so
     * the next call creates a new one.
     */
    private final void ringback(boolean on) {
        MediaPlayer player = this.ringbackPlayer;
        if (!on) {
            if (player != null) {
                try {
                    player.stop();
                } catch (Exception e) {
                }
            }
            try {
                if (player != null) {
                    player.release();
                }
            } catch (Exception e) {
            }
            this.ringbackPlayer = null;
            return;
        }
        if (player != null) {
            return;
        }
        this.ringbackPlayer = loopPlayer(R.raw.call_ringback,
                AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING, 0.7F);
    }

    private final void showOverLock(boolean on) {
        // From API 27 the activity methods set these states directly, and both are switched on or
        // off together.
        if (Build.VERSION.SDK_INT >= 27) {
            this.setShowWhenLocked(on);
            this.setTurnScreenOn(on);
        } else {
            Window w = this.getWindow();
            if (on) {
                // The pre-27 equivalent of the two calls above.
                w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            } else {
                w.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
        }
    }

    /**
     * Returns "ok", "invalidated" or "unsupported". A missing key is created, answering "ok", or
     * "unsupported" if creation throws. An existing key is probed by starting an encryption.
     * Needing user authentication still counts as "ok", because the key itself is valid. A
     * permanently invalidated or unrecoverable key answers "invalidated", and any other failure
     * answers "unsupported".
     */
    private final String bioKeyState() throws GeneralSecurityException, IOException {
        String state = "invalidated";
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias(this.bioAlias)) {
            try {
                this.createBioKey();
                return "ok";
            } catch (Exception e) {
                return "unsupported";
            }
        }
        try {
            Key key = keyStore.getKey(this.bioAlias, null);
            // Only init is called. It fails with the specific exceptions below, and no data is
            // encrypted.
            Cipher.getInstance("AES/GCM/NoPadding").init(Cipher.ENCRYPT_MODE, key);
            return "ok";
        } catch (KeyPermanentlyInvalidatedException e) {
            // state stays "invalidated"
        } catch (UserNotAuthenticatedException e) {
            state = "ok";
        } catch (UnrecoverableKeyException e) {
            // state stays "invalidated"
        } catch (Exception e) {
            state = "unsupported";
        }
        return state;
    }

    /**
     * Deletes the key and creates a new one, ignoring failures in both steps. If creation fails,
     * no key remains, and the next bioKeyState tries to create it again.
     */
    private final void bioKeyReset() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        try {
            keyStore.deleteEntry(this.bioAlias);
        } catch (Exception e) {
        }

        try {
            this.createBioKey();
        } catch (Exception e) {
        }
    }

    /**
     * The key requires user authentication, and with no validity duration set each use needs it.
     * Enrolling a new biometric permanently invalidates it, which bioKeyState reports as
     * "invalidated".
     */
    private final void createBioKey() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(this.bioAlias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes("GCM")
                .setEncryptionPaddings("NoPadding")
                .setKeySize(256)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true);
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        generator.init(spec.build());
        generator.generateKey();
    }
}
