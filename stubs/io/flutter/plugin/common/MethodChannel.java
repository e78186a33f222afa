// Stand-in for Flutter's MethodChannel (the Flutter host is not rebuilt here): a MethodCall
// travels as it is over the BinaryMessenger, and the answer comes back through a Result; a handler
// that throws answers with an error, as the host does.
package io.flutter.plugin.common;

public class MethodChannel {

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null
                : (message, reply) -> {
                    try {
                        handler.onMethodCall((MethodCall) message, reply);
                    } catch (RuntimeException e) {
                        reply.error("error", e.getMessage(), null);
                    }
                });
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, new MethodCall(method, arguments), callback);
    }
}
