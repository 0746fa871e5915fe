// Stand-in for Flutter's FlutterActivity (the engine is not served here): an Activity that is the
// plug-in registry. Each registrar key is taken once; activity results go to the plug-ins'
// listeners. The messenger is where the Dart side stands.
package io.flutter.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An Activity that hands out plug-in registrars over one shared messenger and passes activity
 * results to their listeners; unlike Flutter's FlutterActivity, it starts no engine or view, and
 * getFlutterView returns that messenger rather than a FlutterView.
 */
public class FlutterActivity extends Activity implements PluginRegistry {
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final Set<String> pluginKeys = new HashSet<>();
    private final List<ActivityResultListener> resultListeners = new ArrayList<>();

    public BinaryMessenger getFlutterView() {
        return messenger;
    }

    @Override
    public Registrar registrarFor(String pluginKey) {
        if (!pluginKeys.add(pluginKey)) {
            throw new IllegalStateException("Plugin key " + pluginKey + " is already in use");
        }
        return new Registrar() {
            @Override
            public Activity activity() {
                return FlutterActivity.this;
            }

            @Override
            public Context activeContext() {
                return FlutterActivity.this;
            }

            @Override
            public BinaryMessenger messenger() {
                return messenger;
            }

            @Override
            public Registrar addActivityResultListener(ActivityResultListener listener) {
                resultListeners.add(listener);
                return this;
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ActivityResultListener listener : resultListeners) {
            if (listener.onActivityResult(requestCode, resultCode, data)) {
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
