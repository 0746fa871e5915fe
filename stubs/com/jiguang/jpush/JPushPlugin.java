// Stand-in for the outside JPush Flutter plug-in (a push service, not served here): MainActivity
// only registers it.
package com.jiguang.jpush;

import io.flutter.plugin.common.PluginRegistry;

public class JPushPlugin {
    public static void registerWith(PluginRegistry.Registrar registrar) {
    }
}
