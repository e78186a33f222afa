/*
 * Runs the Flutter app in a plain FlutterActivity with default engine and routing.
 */
package com.cysaro.flutter_bookkeeping_app

import io.flutter.embedding.android.FlutterActivity

class MainActivity: FlutterActivity() {

}
