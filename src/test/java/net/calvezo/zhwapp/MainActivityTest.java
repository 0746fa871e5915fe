/*
 * Calls one method on each of four channels as the Dart side would and checks each answer, then
 * checks that the registrar key com.calvezo_wx, already in use, cannot be taken again.
 */
package net.calvezo.zhwapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startRegistersEachChannelAndEachAnswers() {
        DartSide dart = new DartSide();
        // Named arguments go as a map, since MethodCall.argument reads a key only when the
        // arguments are a Map; null arguments read as null.
        assertEquals(false, dart.call("zhw_alvario", "isWxInstalled", Collections.singletonMap("apiKey", "wx0")));
        Map<?, ?> share = (Map<?, ?>) dart.call("zhw_dorvotra", "share", Collections.singletonMap("text", "hi"));
        assertEquals(0, share.get("code"));
        Map<?, ?> status = (Map<?, ?>) dart.call("zhw_sydafen", "downloadStatus", null);
        assertEquals(-1, status.get("status"));
        Map<?, ?> init = (Map<?, ?>) dart.call("zhw_jalrivia", "init", null);
        assertEquals("init ok", init.get("message"));
        // Each registrar key is taken once.
        assertThrows(IllegalStateException.class, () -> dart.activity.registrarFor("com.calvezo_wx"));
    }
}
