/*
 * Stand-in for the Flutter host's BinaryMessenger, reduced to the calls MethodChannel makes.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void invokeMethod(String channel, MethodCall call);
}
