// Stand-in for the Dart UI engine's host activity (the engine is not served): an androidx
// ComponentActivity that creates the engine in onCreate and hands it to configureFlutterEngine.
package unnamed;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin;

public class BaseActivity extends ComponentActivity {
    private Engine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new Engine();
        configureFlutterEngine(flutterEngine);
    }

    public Engine getFlutterEngine() {
        return flutterEngine;
    }

    /** Registers the plugins the app uses. */
    public void configureFlutterEngine(Engine flutterEngine) {
        FlutterWebRTCPlugin.sharedSingleton = new FlutterWebRTCPlugin();
    }
}
