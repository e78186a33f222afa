// Stand-in for the GeneratedPluginRegistrant that Flutter's tool writes from the Dart app's
// plugins: with no Dart app here, it registers none.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
