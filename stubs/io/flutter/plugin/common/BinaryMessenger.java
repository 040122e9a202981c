// Stand-in for the Flutter engine's BinaryMessenger: keeps the platform side's handler per channel
// name, and lets the host (Dart) side send a method call and receive its reply.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    public final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /**
     * The Dart side's call: delivers the method call to the channel's handler, which answers through
     * reply; with no handler on the channel the call is not implemented.
     */
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        // Flutter's BinaryMessenger carries encoded ByteBuffer messages; here call and Result pass
        // directly, with no codec.
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        handler.onMethodCall(call, reply);
    }
}
