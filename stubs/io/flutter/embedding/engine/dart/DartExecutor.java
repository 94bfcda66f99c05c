/*
 * Stand-in for the Flutter host's DartExecutor: the messenger between the app's method channels
 * and the Dart side. Calls from Dart reach the handler registered for their channel; calls the
 * app makes go to the current Dart side (DartConsole, or a test).
 */
package io.flutter.embedding.engine.dart;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    /** Receives every call the app makes to Dart. */
    public interface DartSide {
        void onMethodCall(String channel, MethodCall call);
    }

    public static DartSide dartSide = (channel, call) -> { };

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    @Override
    public void invokeMethod(String channel, MethodCall call) {
        dartSide.onMethodCall(channel, call);
    }

    /** Sends a call from Dart; a handler that throws answers error, as the real channel does. */
    public void callFromDart(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(call, result);
        } catch (RuntimeException e) {
            result.error("error", e.toString(), null);
        }
    }
}
