package net.calvezo.zhwapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * Plays the app's Dart side: starts MainActivity as the app does, sends method calls on its
 * channels through the messenger and waits for the replies; records what Java sends back to Dart.
 */
public class DartSide {
    public static final String[] CHANNELS = {"zhw_alvario", "zhw_dorvotra", "zhw_sydafen", "zhw_jalrivia"};

    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    public final List<MethodCall> fromJava = new ArrayList<>();

    public DartSide() {
        for (String channel : CHANNELS) {
            activity.getFlutterView().setDartHandler(channel, (call, result) -> fromJava.add(call));
        }
    }

    /** Named arguments from key, value pairs. */
    public static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** Sends the call; its reply may come later. */
    public Reply send(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        activity.getFlutterView().send(channel, method, arguments, reply);
        return reply;
    }

    /** Sends the call and waits for its reply. */
    public Object call(String channel, String method, Object arguments) {
        return send(channel, method, arguments).await();
    }

    public static class Reply implements MethodChannel.Result {
        private volatile boolean done;
        private volatile Object value;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void notImplemented() {
            value = "not implemented";
            done = true;
        }

        public boolean isDone() {
            shadowOf(Looper.getMainLooper()).idle();
            return done;
        }

        /** Runs the main looper until the reply comes, which background threads post there. */
        public Object await() {
            long end = System.currentTimeMillis() + 10000;
            while (!isDone()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("no reply");
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            return value;
        }
    }
}
