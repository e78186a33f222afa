// Stand-in for Flutter's BinaryMessenger (the Flutter host is not rebuilt here): channels carry
// plain objects by name, with no codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** What one side does with a message on a channel; the answer goes back through reply. */
    interface MessageHandler {
        void onMessage(Object message, MethodChannel.Result reply);
    }

    /** The platform side's handler for what the Dart side sends on channel; null takes it away. */
    void setMessageHandler(String channel, MessageHandler handler);

    /** The platform side sends to the Dart side; reply, when given, gets the Dart side's answer. */
    void send(String channel, Object message, MethodChannel.Result reply);
}
