// Stand-in for the outside Flutter webview plug-in (not served here): MainActivity only registers it.
package com.flutter_webview_plugin;

import io.flutter.plugin.common.PluginRegistry;

public class FlutterWebviewPlugin {
    public static void registerWith(PluginRegistry.Registrar registrar) {
    }
}
