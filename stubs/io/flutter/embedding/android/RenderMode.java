// Stand-in for Flutter's RenderMode (Flutter's renderer is not rebuilt here).
package io.flutter.embedding.android;

public enum RenderMode {
    surface,
    texture,
    image
}
