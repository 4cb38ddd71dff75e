// Stand-in for the Flutter engine (not served by Maven Central): no Dart runs here; the engine only
// carries the messenger through which the host plays the Dart side.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * Constructor ignores Context, which Flutter's real engine needs for native startup.
 */
public class FlutterEngine {

    public static class DartExecutor {
        private final BinaryMessenger binaryMessenger = new BinaryMessenger();

        public BinaryMessenger getBinaryMessenger() {
            return binaryMessenger;
        }
    }

    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
