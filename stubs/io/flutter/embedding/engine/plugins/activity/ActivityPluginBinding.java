// Stand-in for Flutter's ActivityPluginBinding (the Flutter host is not rebuilt here): only the
// type that MainActivity holds.
package io.flutter.embedding.engine.plugins.activity;

public interface ActivityPluginBinding {
}
