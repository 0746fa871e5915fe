/*
 * Checks the share channel, which turns a share call into an ACTION_CHOOSER intent that wraps an
 * ACTION_SEND or ACTION_SEND_MULTIPLE intent. The tests create real files in the activity's cache
 * directory and expect them to reach the target as media store content URIs, with the table chosen
 * by the share type. The "app" argument fixes the target component or package. A missing path or
 * file gives an error reply and starts nothing.
 */
package com.dorvotra;

import static net.calvezo.zhwapp.DartSide.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.calvezo.zhwapp.DartSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlutterSharePluginTest {
    private final DartSide dart = new DartSide();

    /**
     * args(pairs) builds the map from alternating keys and values, so callers pass an even-length
     * list such as "type", "text", "text", "hello".
     */
    private Map<?, ?> share(Object... pairs) {
        return (Map<?, ?>) dart.call("zhw_dorvotra", "share", args(pairs));
    }

    /** The intent inside the chooser that the share started. */
    private Intent shared() {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call to
        // shared() sees the next share in order.
        Intent chooser = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private String file(String name) throws Exception {
        File file = new File(dart.activity.getCacheDir(), name);
        // createNewFile returns false if the file already exists, so each name must be unique
        // within one test.
        assertTrue(file.createNewFile());
        return file.getAbsolutePath();
    }

    private static void assertMediaUri(Object uri) {
        assertMediaUri("images/media", uri);
    }

    private static void assertMediaUri(String table, Object uri) {
        assertTrue(String.valueOf(uri), uri.toString().startsWith("content://media/external/" + table + "/"));
    }

    @Test
    public void sharesTextThroughTheChooser() {
        Map<?, ?> reply = share("type", "text", "text", "hello");
        assertEquals(0, reply.get("code"));
        assertEquals("share", reply.get("action"));
        Intent intent = shared();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertEquals("hello", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void urlJoinsTextAndPathOrSendsThePathAlone() {
        share("type", "url", "text", "see", "path", "https://example.com/p");
        assertEquals("see https://example.com/p", shared().getStringExtra(Intent.EXTRA_TEXT));
        share("type", "url", "path", "https://example.com/p");
        Intent intent = shared();
        assertEquals("text/*", intent.getType());
        assertEquals("https://example.com/p", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void fileTypesSendTheMediaStoreUri() throws Exception {
        // Each kind goes to its own media store table.
        String[][] cases = {{"image", "image/*", "images/media"}, {"video", "video/*", "video/media"},
            {"audio", "audio/*", "audio/media"}, {"file", "*/*", "file"}};
        for (String[] c : cases) {
            Map<?, ?> reply = share("type", c[0], "text", "look", "path", "file://" + file(c[0] + ".bin"));
            assertEquals(0, reply.get("code"));
            Intent intent = shared();
            assertEquals(Intent.ACTION_SEND, intent.getAction());
            assertEquals(c[1], intent.getType());
            assertEquals("look", intent.getStringExtra(Intent.EXTRA_TEXT));
            // A plain file share expects the "file" table rather than one ending in "/media".
            assertMediaUri(c[2], intent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }

    @Test
    public void imagesGoTogetherOrOnlyTheFirstToMoments() throws Exception {
        ArrayList<String> images = new ArrayList<>(Arrays.asList(file("a.jpg"), file("b.jpg")));
        share("type", "images", "text", "two", "images", images);
        Intent intent = shared();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.getAction());
        List<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Both images go out as one EXTRA_STREAM list, and the second is checked to be a media URI
        // as well.
        assertEquals(2, uris.size());
        assertMediaUri(uris.get(1));
        assertEquals("two", intent.getStringExtra(Intent.EXTRA_TEXT));

        // With app "wxcircle" only the first image is sent, as a single ACTION_SEND aimed at the
        // timeline component.
        share("type", "images", "images", images, "app", "wxcircle");
        intent = shared();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertMediaUri(intent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", intent.getComponent().getClassName());
    }

    @Test
    public void appPicksTheTarget() {
        String[][] cases = {
            {"wx", "com.tencent.mm/com.tencent.mm.ui.tools.ShareImgUI"},
            {"qq", "com.tencent.mobileqq/com.tencent.mobileqq.activity.JumpActivity"},
            {"qzone", "com.qzone/com.qzonex.module.operation.ui.QZonePublishMoodActivity"},
        };
        for (String[] c : cases) {
            share("text", "hi", "app", c[0]);
            // Each app key maps to an explicit component, compared in package/class form through
            // flattenToString.
            assertEquals(c[1], shared().getComponent().flattenToString());
        }
        share("text", "hi", "app", "wb");
        Intent intent = shared();
        // The "wb" key sets only a package, so any activity in that package may take the share.
        assertNull(intent.getComponent());
        assertEquals("com.sina.weibo", intent.getPackage());
    }

    @Test
    public void missingPathOrFileIsAnInvalidArgument() {
        // A missing path and a path to a file that does not exist both give this same map, which
        // has "error" and no "code".
        Map<String, Object> invalid = args("action", "share", "error", -1, "message", "invalid argument");
        assertEquals(invalid, share("type", "image", "text", "no path"));
        assertEquals(invalid, share("type", "video", "path", "/no/such/file.mp4"));
        // No chooser is started when the arguments are rejected.
        assertNull(shadowOf(dart.activity).getNextStartedActivity());
    }
}
