// Stand-in for the Flutter embedding's FlutterFragmentActivity (the Flutter engine is a host that
// is not part of this build): an Android FragmentActivity that creates its engine and calls
// configureFlutterEngine when it is created, as the real one does. No Dart code runs.
package io.flutter.embedding.android;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragmentActivity extends FragmentActivity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** The engine this activity created; the host (or a test) plays the Dart side through it. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
