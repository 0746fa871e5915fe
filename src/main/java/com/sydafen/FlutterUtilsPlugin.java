/*
 * Serves the Flutter method channel "zhw_sydafen" with an HTTP POST proxy and a
 * download-then-install flow. get_home_page_data posts a JSON body on a worker thread and sends
 * the response text, or null on failure, back on the main thread. upgrade enqueues a file with
 * DownloadManager, stores its id in downloadId and registers a completion receiver. When the
 * download finishes, the receiver hands the file to the system installer; on Android O and later
 * it may first open the unknown-sources settings and resume in onActivityResult. downloadStatus
 * polls progress through downloadId, where -10 marks that the installer was launched.
 */
package com.sydafen;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * FlutterUtilsPlugin
 */
public class FlutterUtilsPlugin implements MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener {

    private final static String CHANNEL_NAME = "zhw_sydafen";
    private final static String Tag = "zhw.utils";

    /**
     * Static and overwritten by each registerWith, so it refers to the most recently registered
     * instance.
     */
    private static FlutterUtilsPlugin instance;
    private Activity activity;
    private Context context;
    private static MethodChannel channel;

    /**
     * Plugin registration.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        channel = new MethodChannel(registrar.messenger(), CHANNEL_NAME);
        instance = new FlutterUtilsPlugin(registrar.activity(), registrar.activeContext());
        registrar.addActivityResultListener(instance);
        channel.setMethodCallHandler(instance);
    }

    private FlutterUtilsPlugin(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "upgrade":
                upgrade(call, result);
                break;
            case "downloadStatus":
                downloadStatus(call, result);
                break;
            case "get_home_page_data":
                get_home_page_data(call, result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Flutter requires MethodChannel.Result to be answered on the main thread, so replies produced
     * on the worker thread are posted to the main looper.
     */
    private void replyOnMainThread(final MethodChannel.Result result, final String msg) {
        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        result.success(msg);
                    }
                });
    }

    private void get_home_page_data(MethodCall call, MethodChannel.Result result) {
        String post = call.argument("post");
        String url = call.argument("url");

        // Network I/O is not allowed on Android's main thread, so each call starts a new thread of
        // its own.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("zhw", ">>>>>get_home_page_data");
                    HttpURLConnection connection = (HttpURLConnection) new URL(url)
                            .openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);

                    connection.setRequestProperty("Content-Type", "application/json");

                    OutputStreamWriter out = new OutputStreamWriter(
                            connection.getOutputStream());
                    out.write(post);
                    out.flush();
                    out.close();


                    InputStreamReader inputReader = new InputStreamReader(connection.getInputStream());
                    BufferedReader bufReader = new BufferedReader(inputReader);

                    String line = "";
                    StringBuilder resultBuilder = new StringBuilder();
                    // A "\n" is appended after every line, so a body of "ok" is returned as
                    // "ok\n".
                    while ((line = bufReader.readLine()) != null)
                        resultBuilder.append(line + "\n");
                    bufReader.close();
                    connection.disconnect();

                    String responseStr = resultBuilder.toString();
                    replyOnMainThread(result, responseStr);
                    Log.d("zhw", ">>>>>get_home_page_data DONE");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e("zhw", ex.toString());
                    replyOnMainThread(result, null);
                }
            }
        }).start();
    }

    /**
     * Converts a DownloadManager row to a percentage: -1 for a failed download, 100 for a
     * successful one, 0 when the total size is unknown (size <= 0), otherwise downloaded*100/size.
     * For example, 1500 of 6000 bytes gives 100*1500/6000 = 25. Multiplying by 100L first prevents
     * the integer division from truncating to 0 and prevents int overflow. A missing or unparsable
     * size, or a size above the int range, lands in the catch and gives -1.
     */
    private int downloadProgress(Cursor cursor) {
        try {
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_FAILED) {
                return -1;
            } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                return 100;
            }
            String sizeStr = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            String downloadedStr = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            int size = Integer.parseInt(sizeStr);
            int downloaded = Integer.parseInt(downloadedStr);
            if (size <= 0) {
                return 0;
            }
            return (int) (100L * downloaded / size);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The value -10, set once the installer has been launched, reports 100. The value 0 (no
     * upgrade yet) and -1 (enqueue failed) both report -1, and so does an id that DownloadManager
     * no longer has a row for.
     */
    private int checkStatus() {
        if (downloadId == -10) {
            return 100;
        }

        if (downloadId <= 0) {
            return -1;
        }

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        DownloadManager dManager = (DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE);
        Cursor cursor = dManager.query(query);
        int status = -1;
        if (cursor.moveToFirst()) {
            status = downloadProgress(cursor);
        }
        cursor.close();
        return status;
    }

    /**
     * Replies with {"action": "downloadStatus", "status": n}, so Dart can poll this repeatedly
     * while a download runs.
     */
    private void downloadStatus(MethodCall call, MethodChannel.Result result) {
        Map<String, Object> params = new HashMap<>();
        int status = checkStatus();
        params.put("action", "downloadStatus");
        params.put("status", status);
        result.success(params);
    }

    private void upgrade(MethodCall call, MethodChannel.Result result) {
        String url = call.argument("url");
        String fileName = call.argument("fileName");
        String desc = call.argument("desc");

        // Replaces any earlier id, so status tracking follows only the newest download. The reply
        // always carries code 0, so the caller learns the outcome only by polling downloadStatus.
        downloadId = downloadFile(activity, url, fileName, desc);
        Map<String, Object> params = new HashMap<>();
        params.put("action", "upgrade");
        params.put("code", 0);
        result.success(params);
    }

    private void startActivity(Intent intent) {
        activity.startActivity(intent);
    }

    /**
     * Hold the file to install while the user visits the unknown-sources settings screen;
     * onActivityResult reads them back.
     */
    private Uri attachmentUri;
    private String attachmentMimeType;

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1234 is the request code that openDownloadedAttachment uses for the unknown-sources
        // settings screen. Installation resumes only when the user returns with RESULT_OK and the
        // permission is now granted.
        if (requestCode == 1234) {
            if (resultCode == Activity.RESULT_OK) {
                if (context.getPackageManager().canRequestPackageInstalls()) {
                    callInstallProcess(attachmentUri, attachmentMimeType);
                }
            }
        }
        return false;
    }


    /**
     * Returns the DownloadManager id. It returns -1 for a null or empty URL, and also when an
     * IllegalStateException occurs; setDestinationInExternalPublicDir throws that when the
     * external Downloads directory is unavailable.
     */
    public long downloadFile(Activity activity, String downloadUrl, String fileName, String desc) {
        if (downloadUrl == null || downloadUrl.isEmpty()) {
            return -1;
        }
        try {
            File dirDownload = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            dirDownload.mkdirs();
            Uri downloadUri = Uri.parse(downloadUrl);
            // The flag keeps a repeated upgrade from registering the same receiver twice; the
            // receiver clears the flag when it unregisters itself.
            if (!receiverRegistered) {
                activity.registerReceiver(attachmentDownloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                receiverRegistered = true;
            }
            DownloadManager.Request request = new DownloadManager.Request(downloadUri);
            request.setMimeType(getMimeType(downloadUri.toString()));
            request.setTitle(fileName);
            request.setDescription(desc);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            DownloadManager dManager = (DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE);
            return dManager.enqueue(request);
        } catch (IllegalStateException e) {
            Toast.makeText(activity, "Please insert an SD card to download file", Toast.LENGTH_SHORT).show();
        }
        return -1;
    }

    /**
     * Returns null when the URL has no extension that MimeTypeMap knows; for example, "…/app.apk"
     * yields the extension "apk", which is then looked up.
     */
    private String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimeType = null;
        if (extension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return mimeType;
    }

    /**
     * Proceeds only when the row exists, the status is successful and a local URI is present;
     * otherwise it does nothing apart from closing the cursor.
     */
    private void openDownloadedAttachment(final Context context, final long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Activity.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String downloadLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            String downloadMimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            if ((downloadStatus == DownloadManager.STATUS_SUCCESSFUL) && downloadLocalUri != null) {
                openDownloadedAttachment(context, Uri.parse(downloadLocalUri), downloadMimeType);
            }
        }
        cursor.close();
    }

    /**
     * Starts the system installer with read permission granted on the URI. On success, downloadId
     * becomes -10 so that downloadStatus then reports 100. If no activity handles the intent, a
     * toast is shown and downloadId stays unchanged.
     */
    private void callInstallProcess(Uri attachmentUri, String attachmentMimeType) {
        Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        installIntent.setDataAndType(attachmentUri, attachmentMimeType);
        installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(installIntent);
            downloadId = -10;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "unable open file", Toast.LENGTH_LONG).show();
        }
    }

    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if (attachmentUri != null) {
            // Get Content Uri.
            if (ContentResolver.SCHEME_FILE.equals(attachmentUri.getScheme())) {
                // FileUri - Convert it to contentUri.
                File file = new File(attachmentUri.getPath());
                String authority = "com.calvezo.provider";
                attachmentUri = FileProvider.getUriForFile(activity, authority, file);
            }

            // From Android O, installing requires the unknown-sources permission. Without it, the
            // URI and type are saved in fields and the settings screen is opened with request code
            // 1234; onActivityResult then continues the install.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean permission = context.getPackageManager().canRequestPackageInstalls();
                if (!permission) {
                    this.attachmentUri = attachmentUri;
                    this.attachmentMimeType = attachmentMimeType;
                    activity.startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(Uri.parse(String.format("package:%s",
                            context.getPackageName()))), 1234);
                } else {
                    callInstallProcess(attachmentUri, attachmentMimeType);
                }
            } else {
                callInstallProcess(attachmentUri, attachmentMimeType);
            }
        }
    }

    /**
     * Holds 0 before any upgrade, then the DownloadManager id, -1 after a failed enqueue, or -10
     * after the installer was launched.
     */
    private long downloadId = 0;
    private boolean receiverRegistered = false;

    /**
     * Reacts to any download-complete broadcast while registered and opens whichever id the
     * broadcast carries; that id is not compared with downloadId.
     */
    BroadcastReceiver attachmentDownloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // Falls back to 0 when the extra is missing, and that id then matches no row in
                // openDownloadedAttachment.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                // The receiver waits for one download; the next upgrade registers it again.
                activity.unregisterReceiver(this);
                receiverRegistered = false;
                openDownloadedAttachment(context, downloadId);
            }
        }
    };
}
