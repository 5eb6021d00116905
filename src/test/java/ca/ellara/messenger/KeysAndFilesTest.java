package ca.ellara.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import unnamed.Host;

/** PIN wrapping and the biometric key in the keystore, saving a file, installing an update. */
public class KeysAndFilesTest extends AppCase {
    private static final byte[] PIN = "4711".getBytes(StandardCharsets.UTF_8);

    @Test
    public void wrapThenUnwrapGivesThePinBack() {
        byte[] wrapped = (byte[]) call("wrap", PIN);
        // 12 bytes of IV, the ciphertext, then the 16-byte tag.
        assertEquals(12 + PIN.length + 16, wrapped.length);
        assertArrayEquals(PIN, (byte[]) call("unwrap", wrapped));
        assertEquals(java.util.Collections.singletonMap("level", "software"), call("keyInfo", null));
    }

    @Test
    public void unwrapOfDamagedInputAnswersNative() {
        byte[] wrapped = (byte[]) call("wrap", PIN);
        wrapped[14] ^= 1;
        assertEquals("native", host.send(Host.NATIVE, "unwrap", wrapped, 1000).errorCode);
        assertEquals("native", host.send(Host.NATIVE, "unwrap", new byte[11], 1000).errorCode);
    }

    @Test
    public void destroyKeysMakesEarlierWrapsUnreadable() {
        byte[] wrapped = (byte[]) call("wrap", PIN);
        assertEquals(true, call("destroyKeys", null));
        assertEquals("native", host.send(Host.NATIVE, "unwrap", wrapped, 1000).errorCode);
    }

    @Test
    public void bioKeyStateCreatesTheKey() throws Exception {
        java.security.KeyStore store = java.security.KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        assertFalse(store.containsAlias("nemesis_bio_canary_v1"));
        assertEquals("ok", call("bioKeyState", null));
        assertTrue(store.containsAlias("nemesis_bio_canary_v1"));
        assertEquals("ok", call("bioKeyState", null));
        java.security.Key before = store.getKey("nemesis_bio_canary_v1", null);
        assertEquals(true, call("bioKeyReset", null));
        assertFalse(before.equals(store.getKey("nemesis_bio_canary_v1", null)));
    }

    @Test
    public void saveFileCopiesToThePickedDocument() throws Exception {
        File source = new File(activity.getCacheDir(), "export.txt");
        Files.write(source.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        File target = new File(activity.getFilesDir(), "picked.txt");

        Host.Reply first = send("saveFile", map("path", source.getPath(), "name", "export.txt"));
        Host.Reply second = send("saveFile", map("path", source.getPath(), "name", "export.txt", "mime", "text/plain"));
        assertEquals(false, await(first));
        // Robolectric hands the newest launch out first.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("text/plain", picker.intent.getType());
        assertEquals("application/octet-stream", shadowOf(activity).getNextStartedActivityForResult().intent.getType());
        assertEquals("export.txt", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(activity).receiveResult(picker.intent, -1, new Intent().setData(Uri.fromFile(target)));
        assertEquals(true, await(second));
        assertEquals("hello", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));

        Host.Reply cancelled = send("saveFile", map("path", source.getPath(), "name", "export.txt"));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, 0, null);
        assertEquals(false, await(cancelled));
    }

    @Test
    public void installHandsTheApkToTheInstaller() throws Exception {
        File apk = new File(activity.getCacheDir(), "updates/app-2.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[]{80, 75, 3, 4});
        assertEquals(true, await(host.send(UpdateInstaller.CHANNEL, "install", apk.getPath(), 1000)));
        Intent install = host.activities.get(host.activities.size() - 1);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("ca.ellara.messenger.updates", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(new byte[]{80, 75, 3, 4}, in.readAllBytes());
        }
        assertEquals(false, await(host.send(UpdateInstaller.CHANNEL, "install", apk.getPath() + ".missing", 1000)));
    }
}
