// Stand-in for the Flutter engine (not served by any registry): it holds the messenger through which
// the Dart side, played by the example and the tests, talks to the app.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
