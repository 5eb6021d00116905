// Stand-in for the Dart UI engine (the engine is not served): it holds the messenger that the
// channels run on.
package unnamed;

public final class Engine {
    public static final class MessengerHolder {
        public final BinaryMessenger binaryMessenger = new BinaryMessenger();
    }

    public final MessengerHolder messengerHolder = new MessengerHolder();
}
