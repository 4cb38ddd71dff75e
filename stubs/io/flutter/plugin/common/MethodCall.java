// Stand-in for the Flutter engine (not served by Maven Central): a call from Dart.
package io.flutter.plugin.common;

/**
 * Lacks Flutter's argument(key) accessor.
 */
public class MethodCall {

    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
