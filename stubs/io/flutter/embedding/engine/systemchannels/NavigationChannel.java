// Stand-in for Flutter's NavigationChannel (the Flutter engine is not rebuilt here): it keeps the
// initial route that the Dart app would read at its start.
package io.flutter.embedding.engine.systemchannels;

public class NavigationChannel {
    private String initialRoute;

    public void setInitialRoute(String initialRoute) {
        this.initialRoute = initialRoute;
    }

    public String getInitialRoute() {
        return initialRoute;
    }
}
