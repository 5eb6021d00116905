package ca.ellara.messenger;

import static org.robolectric.Shadows.shadowOf;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.DeviceKeyStore;
import unnamed.Host;

/** The app started as the start starts it, with the Dart side played by the test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    protected Host host;
    protected MainActivity activity;

    @Before
    public void startApp() {
        Host.installDevice();
        host = Host.start(null);
        activity = host.activity;
    }

    @After
    public void removeKeyStore() {
        DeviceKeyStore.remove();
    }

    protected Object call(String method, Object arguments) {
        return host.call(method, arguments);
    }

    /** A call whose answer may come later. */
    protected Host.Reply send(String method, Object arguments) {
        return host.send(Host.NATIVE, method, arguments, 100);
    }

    protected void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    protected static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Waits, running the main thread, until the reply has come. */
    protected Object await(Host.Reply reply) {
        for (int i = 0; i < 2000 && !reply.done; i++) {
            host.pump();
            Host.sleep(5);
        }
        if (!reply.done || reply.errorCode != null) {
            throw new AssertionError("no answer: " + reply.errorCode);
        }
        return reply.value;
    }
}
