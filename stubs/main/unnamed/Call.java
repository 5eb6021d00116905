// Stand-in for the Dart UI engine's method call (the engine is not served): a method name and its argument.
package unnamed;

public final class Call {
    public final String method;
    public final Object arguments;

    public Call(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
