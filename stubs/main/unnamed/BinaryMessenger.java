// Stand-in for the Dart UI engine's binary messenger (the engine is not served). Values cross it as
// they are, without the engine's codec: Dart's calls go to the handler registered for the channel,
// and the native side's calls go to whatever plays the Dart side.
package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BinaryMessenger {
    /** The Dart side, as the host plays it. */
    public interface DartSide {
        void onCall(String channel, Call call, ChannelResult result);
    }

    private final Map<String, Channel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    public volatile DartSide dart;

    void setHandler(String channel, Channel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** A call from Dart on the named channel; a channel without a handler answers notImplemented. */
    public void send(String channel, Call call, ChannelResult result) {
        Channel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    void toDart(String channel, Call call, ChannelResult result) {
        DartSide side = dart;
        if (side != null) {
            side.onCall(channel, call, result);
        } else if (result != null) {
            result.notImplemented();
        }
    }
}
