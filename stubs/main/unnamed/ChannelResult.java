// Stand-in for the Dart UI engine's reply to one method call (the engine is not served).
package unnamed;

public interface ChannelResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
