package net.calvezo.zhwapp;

import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity and sends one call as the Dart side would, then prints the reply
 * and any call that Java sent back to Dart. Not part of the plain test run; see the README:
 * mvn -q test -Dtest=DartCall -Dchannel=zhw_jalrivia -Dmethod=init -Dargs='{}'
 */
@RunWith(RobolectricTestRunner.class)
public class DartCall {
    @Test
    public void call() throws Exception {
        String channel = System.getProperty("channel", "zhw_sydafen");
        String method = System.getProperty("method", "downloadStatus");
        Object arguments = plain(new JSONTokener(System.getProperty("args", "{}")).nextValue());
        DartSide dart = new DartSide();
        System.out.println(channel + " " + method + " " + JSONObject.wrap(arguments));
        System.out.println("reply: " + JSONObject.wrap(dart.call(channel, method, arguments)));
        for (MethodCall call : dart.fromJava) {
            System.out.println("to Dart: " + call.method + " " + JSONObject.wrap(call.arguments));
        }
    }

    /** JSON as the Flutter codec hands it to Java: maps, lists, strings, numbers and booleans. */
    private static Object plain(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(plain(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
