// Stand-in for Flutter's DartExecutor (the Flutter engine and the Dart app are not rebuilt here).
// It is the engine's BinaryMessenger: the platform side's handlers are kept by channel name, and a
// run plays the Dart side through invokeFromDart and setDartHandler.
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {

    public static class DartEntrypoint {
        public static DartEntrypoint createDefault() {
            return new DartEntrypoint();
        }
    }

    /** The platform's answer to a call from the Dart side, as the Dart side sees it. */
    public static class Answer implements MethodChannel.Result {
        public boolean replied;
        public Object result;
        public String errorCode;

        @Override
        public void success(Object result) {
            replied = true;
            this.result = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            replied = true;
            this.errorCode = errorCode;
        }

        @Override
        public void notImplemented() {
            replied = true;
            errorCode = "notImplemented";
        }
    }

    private final Map<String, MessageHandler> platformHandlers = new HashMap<>();
    private final Map<String, MessageHandler> dartHandlers = new HashMap<>();
    private DartEntrypoint entrypoint;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
        this.entrypoint = entrypoint;
    }

    public boolean isExecutingDart() {
        return entrypoint != null;
    }

    @Override
    public void setMessageHandler(String channel, MessageHandler handler) {
        if (handler == null) {
            platformHandlers.remove(channel);
        } else {
            platformHandlers.put(channel, handler);
        }
    }

    /** Dropped when the Dart side listens to nothing on channel, as a message to no handler. */
    @Override
    public void send(String channel, Object message, MethodChannel.Result reply) {
        MessageHandler handler = dartHandlers.get(channel);
        if (handler != null) {
            handler.onMessage(message, reply);
        }
    }

    /** The Dart side: what it does with what the platform sends on channel. */
    public void setDartHandler(String channel, MessageHandler handler) {
        dartHandlers.put(channel, handler);
    }

    /** The Dart side calls method on channel; with no platform handler the call is not implemented. */
    public Answer invokeFromDart(String channel, String method, Object arguments) {
        Answer answer = new Answer();
        MessageHandler handler = platformHandlers.get(channel);
        if (handler == null) {
            answer.notImplemented();
        } else {
            handler.onMessage(new MethodCall(method, arguments), answer);
        }
        return answer;
    }
}
