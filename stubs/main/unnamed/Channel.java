// Stand-in for the Dart UI engine's method channel (the engine is not served): a named route on the
// engine's messenger, with the native handler on one side and the Dart side on the other.
package unnamed;

public final class Channel {
    public interface MethodCallHandler {
        void onMethodCall(Call call, ChannelResult result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public Channel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setHandler(name, handler);
    }

    /** A call from the native side to Dart; callback may be null. */
    public void invokeMethod(String method, Object arguments, ChannelResult callback) {
        messenger.toDart(name, new Call(method, arguments), callback);
    }
}
