/*
 * Sets up the Flutter activity: first the generated plugin registrations, then six more plugins
 * registered by hand. Each hand-registered plugin gets its own registrar key, built from a shared
 * prefix plus a distinct suffix. Keys must not repeat, since registrarFor refuses a key that is
 * already in use.
 */
package net.calvezo.zhwapp;

import android.os.Bundle;

import com.jalrivia.FlutterAliPlugin;
import com.dorvotra.FlutterSharePlugin;
import com.sydafen.FlutterUtilsPlugin;
import com.flutter_webview_plugin.FlutterWebviewPlugin;
import com.alvario.wxapi.FlutterWxPlugin;
import com.jiguang.jpush.JPushPlugin;

import io.flutter.app.FlutterActivity;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class MainActivity extends FlutterActivity {
  private static String _package_name = "com.calvezo";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The generated registrations run first, and the hand-written ones below add to them.
    GeneratedPluginRegistrant.registerWith(this);

    FlutterWebviewPlugin.registerWith(registrarFor(_package_name+"_webview"));
    FlutterWxPlugin.registerWith(registrarFor(_package_name+"_wx"));
    FlutterAliPlugin.registerWith(registrarFor(_package_name+"_ali"));
    FlutterSharePlugin.registerWith(registrarFor(_package_name+"_share"));
    FlutterUtilsPlugin.registerWith(registrarFor(_package_name+"_utils"));
    JPushPlugin.registerWith(registrarFor(_package_name+"_jpush"));
  }
}
