// Stand-in for Flutter's generated plugin registrant (the Flutter engine is a host, not part of
// this build). This build has no Flutter plugins, so it registers none.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
