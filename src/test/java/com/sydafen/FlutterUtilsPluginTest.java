/*
 * Tests the zhw_sydafen channel: an app upgrade through DownloadManager, polling its progress,
 * installing the downloaded package through a content URI, and posting JSON for home page data.
 * DeviceDownloadManager replaces Robolectric's download shadow, so each test sets through the
 * static row what a status query returns. Setup enqueues one unrelated download first so that the
 * upgrade gets id 1, the id that downloadCompletes broadcasts.
 */
package com.sydafen;

import static net.calvezo.zhwapp.DartSide.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.calvezo.zhwapp.DartSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FlutterUtilsPluginTest.DeviceDownloadManager.class)
public class FlutterUtilsPluginTest {
    private static final String APK = "application/vnd.android.package-archive";

    /**
     * Answers queries the way a device's DownloadManager does, with number columns readable as
     * text and the media type, from the row a test sets.
     */
    @Implements(DownloadManager.class)
    public static class DeviceDownloadManager extends ShadowDownloadManager {
        /**
         * Static, so the shadow the plug-in reaches sees what the test set. Null gives an empty
         * cursor. It is not reset between tests, so each test sets it before it queries.
         */
        static Object[] row;

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // Each row array must follow this column order: status, total size, bytes so far,
            // local URI, media type.
            MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
                    DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_MEDIA_TYPE});
            if (row != null) {
                cursor.addRow(row);
            }
            return cursor;
        }
    }

    // One storage root for the whole run: FileProvider keeps the roots it resolved once.
    private static final File STORAGE = new File(System.getProperty("java.io.tmpdir"), "zhw-storage-" + System.nanoTime());
    /**
     * The upgrade is expected to download to Download/zhw.apk under the storage root.
     */
    private static final File APK_FILE = new File(STORAGE, "Download/zhw.apk");

    private final DartSide dart = new DartSide();
    private final ShadowActivity activity = shadowOf(dart.activity);

    @Before
    public void downloadsGoToStorage() {
        // Set before each test so the download destination and the provider's paths resolve under
        // STORAGE.
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        DownloadManager dm = (DownloadManager) dart.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // A device's download ids start above 0; the shadow's first is 0, which means "none".
        dm.enqueue(new DownloadManager.Request(Uri.parse("https://example.com/other")));
    }

    private int downloadStatus() {
        // downloadStatus takes null arguments and replies with a map whose "status" is a
        // percentage: 100 when done, -1 on failure.
        return (Integer) ((Map<?, ?>) dart.call("zhw_sydafen", "downloadStatus", null)).get("status");
    }

    private Map<?, ?> upgrade() {
        return (Map<?, ?>) dart.call("zhw_sydafen", "upgrade",
                args("url", "https://example.com/zhw.apk", "fileName", "zhw.apk", "desc", "new version"));
    }

    private void downloaded() {
        // Marks the download successful, with all 200 bytes received and the local file URI of
        // APK_FILE.
        DeviceDownloadManager.row = new Object[] {DownloadManager.STATUS_SUCCESSFUL, 200, 200,
                Uri.fromFile(APK_FILE).toString(), APK};
    }

    private void downloadCompletes() {
        // Id 1 is the upgrade's id, because setup took id 0.
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L);
        dart.activity.sendBroadcast(done);
        // The broadcast is delivered when the main looper runs, so the looper is idled before
        // started activities are checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertInstalls(Intent install) {
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The install goes through the provider's authority with a "download" root, not through
        // the file URI the manager reports.
        assertEquals("content://com.calvezo.provider/download/zhw.apk", install.getData().toString());
        assertEquals(APK, install.getType());
    }

    @Test
    public void upgradeDownloadsReportsProgressAndInstallsWhenDone() {
        Map<?, ?> reply = upgrade();
        assertEquals("upgrade", reply.get("action"));
        assertEquals(0, reply.get("code"));
        DownloadManager dm = (DownloadManager) dart.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The request with id 1 is the upgrade, and its destination ends with the fileName
        // argument.
        assertEquals("zhw.apk", shadowOf(shadowOf(dm).getRequest(1)).getDestination().getLastPathSegment());

        DeviceDownloadManager.row = new Object[] {DownloadManager.STATUS_RUNNING, 200, 50, null, APK};
        // Progress is bytes so far over the total, as a percentage: 50 of 200 gives 25.
        assertEquals(25, downloadStatus());
        // The manager gives -1 while the size is not known yet.
        DeviceDownloadManager.row = new Object[] {DownloadManager.STATUS_RUNNING, -1, 50, null, APK};
        // A total of -1 gives 0, not a negative or divided value.
        assertEquals(0, downloadStatus());
        DeviceDownloadManager.row = new Object[] {DownloadManager.STATUS_FAILED, 200, 50, null, APK};
        // A failed download reports -1 no matter how many bytes arrived.
        assertEquals(-1, downloadStatus());

        downloaded();
        assertEquals(100, downloadStatus());

        // With install permission granted, the finished download starts the installer directly.
        shadowOf(dart.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        downloadCompletes();
        assertInstalls(activity.getNextStartedActivity());
        // Once the installer runs the download counts as done, whatever the manager says.
        DeviceDownloadManager.row = null;
        assertEquals(100, downloadStatus());
    }

    @Test
    public void withoutInstallPermissionTheSettingOpensFirst() {
        upgrade();
        downloaded();
        shadowOf(dart.activity.getPackageManager()).setCanRequestPackageInstalls(false);
        downloadCompletes();
        // Without permission, the plug-in starts the unknown-sources setting for a result, with
        // request code 1234 and the app's package URI.
        ShadowActivity.IntentForResult setting = activity.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, setting.intent.getAction());
        assertEquals("package:com.calvezo", setting.intent.getDataString());
        assertEquals(1234, setting.requestCode);

        shadowOf(dart.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Returning RESULT_OK once permission is granted makes the plug-in start the install it
        // held back.
        activity.receiveResult(setting.intent, Activity.RESULT_OK, null);
        assertInstalls(activity.getNextStartedActivity());
    }

    @Test
    public void homePageDataPostsTheJsonAndRepliesWithTheAnswer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/home", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[1024];
                // Reads the body until read returns no more bytes, then echoes the method,
                // Content-Type and body as the answer.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " " + body.toString("UTF-8")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/home";
        Map<String, Object> args = args("url", url, "post", "{\"page\":1}");
        try {
            // The expected reply ends with a newline the server never sent, so it comes from how
            // the plug-in reads the response.
            assertEquals("POST application/json {\"page\":1}\n", dart.call("zhw_sydafen", "get_home_page_data", args));
        } finally {
            // Stopping in finally frees the port even if the assertion fails, and leaves the url
            // unanswered for the next call.
            server.stop(0);
        }
        // Nothing listens there any more: the request fails and the reply is null.
        assertNull(dart.call("zhw_sydafen", "get_home_page_data", args));
    }
}
