// Stand-in for the registrant that the Flutter tool generates (the engine is not served here). The
// app registers each of its plug-ins itself in MainActivity, so this registers no further one.
package io.flutter.plugins;

import io.flutter.plugin.common.PluginRegistry;

public final class GeneratedPluginRegistrant {
    public static void registerWith(PluginRegistry registry) {
    }
}
