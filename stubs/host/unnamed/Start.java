// The start: launches MainActivity under Robolectric through its real lifecycle, with the device
// stand-ins installed, and plays the Dart side. Each line of standard input is one call,
// "<method> <JSON argument>" on nemesis/native, or "<channel> <method> <JSON argument>" on another
// channel. The person's side: "#grant <permission>..." grants and answers an open permission dialog,
// "#result ok <uri>" or "#result cancel" returns from the page or picker the app opened last,
// "#wait <ms>" is a pause, "#frame" and "#audio" the camera track "camera" and the microphone,
// "#home", "#open [uri]", "#tap <notification id>" and "#say [words]" the person leaving the app,
// coming back to it, tapping a notification, and speaking to the dictation. It
// prints each reply, each call the native side makes to Dart, each activity the app starts and
// each notification it posts or cancels, and ends at the end of input.
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.VideoFrame;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String END = "\u0000end";
    private static final Map<Host.Reply, String> pending = new LinkedHashMap<>();

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            failure.getException().printStackTrace();
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add(END);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();

        Host.installDevice();
        String link = System.getProperty("link");
        Host host = Host.start(link == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        System.out.println("started " + host.activity.getClass().getName() + ", cache folder " + host.activity.getCacheDir());
        while (true) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (END.equals(line)) {
                break;
            }
            if (line != null && !line.trim().isEmpty()) {
                try {
                    handle(host, line.trim());
                } catch (RuntimeException e) {
                    System.out.println(line.trim() + " -> not done: " + e);
                }
            }
            host.pump();
            print(host);
            answer();
        }
        // Answers still due, from worker threads, get a last chance before the app closes.
        for (int i = 0; i < 100 && !pending.isEmpty(); i++) {
            Host.sleep(50);
            host.pump();
            print(host);
            answer();
        }
        host.controller.pause().stop().destroy();
        host.pump();
        print(host);
    }

    private static void handle(Host host, String line) {
        String[] words = line.split("\\s+", 2);
        if (words[0].equals("#grant")) {
            String[] perms = line.substring(6).trim().split("\\s+");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
            System.out.println("granted");
            if (shadowOf(host.activity).getLastRequestedPermission() != null) {
                host.answerPermissions(true);
            }
            return;
        }
        if (words[0].equals("#result")) {
            String[] result = words.length > 1 ? words[1].split("\\s+") : new String[]{"cancel"};
            host.answerActivity(result[0].equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                    result.length > 1 ? new Intent().setData(Uri.parse(result[1])) : null);
            return;
        }
        if (words[0].equals("#home")) {
            host.home();
            System.out.println("stopped");
            return;
        }
        if (words[0].equals("#open")) {
            host.open(words.length > 1 ? new Intent(Intent.ACTION_VIEW, Uri.parse(words[1].trim())) : null);
            resumed(host);
            return;
        }
        if (words[0].equals("#tap")) {
            host.tap(Integer.parseInt(words[1].trim()));
            resumed(host);
            return;
        }
        if (words[0].equals("#say")) {
            host.say(words.length > 1 ? words[1] : "");
            return;
        }
        if (words[0].equals("#frame")) {
            VideoFrame frame = host.captureFrame(64, 48);
            ByteBuffer y = frame.getBuffer().toI420().getDataY();
            StringBuilder row = new StringBuilder();
            for (int x = 0; x < 64; x += 8) {
                row.append(' ').append(y.get(x) & 0xFF);
            }
            System.out.println("frame " + frame.getBuffer().getWidth() + "x" + frame.getBuffer().getHeight()
                    + ", first row every 8th luma:" + row);
            return;
        }
        if (words[0].equals("#audio")) {
            float[] out = host.captureAudio();
            System.out.println("audio sent " + out[100] + " " + out[200] + " " + out[300]);
            return;
        }
        if (words[0].equals("#wait")) {
            long end = System.currentTimeMillis() + Long.parseLong(words[1].trim());
            while (System.currentTimeMillis() < end) {
                Host.sleep(20);
                host.pump();
                print(host);
            }
            return;
        }
        String[] rest = words[0].contains("/") && words.length > 1 ? words[1].split("\\s+", 2) : words;
        String channel = rest == words ? Host.NATIVE : words[0];
        String method = rest[0];
        String argument = rest.length > 1 ? rest[1] : "";
        Object value;
        try {
            value = Json.read(argument);
        } catch (Exception e) {
            System.out.println(method + " -> bad argument: " + argument);
            return;
        }
        print(host);
        Host.Reply reply = host.send(channel, method, value, 3000);
        pending.put(reply, method);
        print(host);
        answer();
        if (!reply.done) {
            System.out.println(method + " -> (answer pending)");
        }
    }

    private static void resumed(Host host) {
        System.out.println("resumed" + (shadowOf(host.activity).getShowWhenLocked() ? ", over the lock screen" : ""));
    }

    /** Prints the answers that have come. */
    private static void answer() {
        for (Iterator<Map.Entry<Host.Reply, String>> it = pending.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Host.Reply, String> entry = it.next();
            Host.Reply reply = entry.getKey();
            if (!reply.done) {
                continue;
            }
            it.remove();
            String method = entry.getValue();
            if (reply.notImplemented) {
                System.out.println(method + " -> notImplemented");
            } else if (reply.errorCode != null) {
                System.out.println(method + " -> error " + reply.errorCode);
            } else {
                System.out.println(method + " -> " + Json.write(reply.value));
            }
        }
    }

    private static void print(Host host) {
        for (String event : host.events) {
            System.out.println("  " + event);
        }
        host.events.clear();
    }
}
