/*
 * Bridges a Flutter method channel to Android sharing: a "share" call from Dart becomes an
 * ACTION_SEND or ACTION_SEND_MULTIPLE intent shown through a chooser. registerWith creates the
 * static channel, builds one plugin holding the registrar's activity and context, and registers it
 * both as activity-result listener and as call handler. share reads the app, images, type, text
 * and path arguments, optionally pins the intent to a target package or component, and turns local
 * file paths into MediaStore content URIs through createShareFile. That method reuses an existing
 * media row matched by path or inserts a new one. Dart gets a map back: error -1 from showWarning
 * on rejected input, otherwise code 0.
 */
package com.dorvotra;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.calvezo.wxapi.WXEntryActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.common.PluginRegistry.Registrar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FlutterSharePlugin implements MethodCallHandler, PluginRegistry.ActivityResultListener {
    /**
     * Must equal the channel name used on the Dart side, or calls never reach onMethodCall.
     */
    private static final String CHANNEL_NAME = "zhw_dorvotra";
    private static final String Tag = "zhw.share";

    // 注册方法
    public static void registerWith(Registrar registrar) {
        // 方法通道
        channel = new MethodChannel(registrar.messenger(), CHANNEL_NAME);
        // The activity is only used to start the chooser; the context is used for every content
        // resolver query and insert.
        FlutterSharePlugin sharePlugin = new FlutterSharePlugin(registrar.activity(),
                registrar.activeContext());
        // 返回结果监听器
        registrar.addActivityResultListener(sharePlugin);
        channel.setMethodCallHandler(sharePlugin);
    }

    private Activity activity;
    /**
     * Static, so each registerWith call replaces the channel held here.
     */
    private static MethodChannel channel;
    private Context context;

    private FlutterSharePlugin(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        // Only "share" is handled; any other method name is answered as not implemented.
        switch (call.method) {
            case "share":
                share(call, result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Returning false means this listener never consumes an activity result, so other listeners
     * still see every result.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        return false;
    }

    /**
     * 跳转到其他Activity
     *
     * @param intent
     */
    private void startActivity(Intent intent) {
        activity.startActivity(intent);
    }

    /**
     * Only null and "" count as empty; a string of spaces passes as non-empty text or path.
     */
    private boolean isTextEmpty(String text) {
        return text == null || text.equals("");
    }

    /**
     * The failure is sent through success rather than error, so Dart must check the "error" key
     * (-1) to tell it from the code 0 reply.
     */
    private void showWarning(Result result) {
        Map<String, Object> shareResult = new HashMap<String, Object>();
        shareResult.put("action", "share");
        shareResult.put("error", -1);
        shareResult.put("message", "invalid argument");
        result.success(shareResult);
    }

    private String makeRealPath(String path) {
        Log.i(Tag, path);
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        return path;
    }

    /**
     * Same lookup as the static overload but bound to the plugin's stored context, with the file
     * path logged before and the resulting URI logged after.
     */
    private Uri createShareFile(File file, Uri table) {
        Uri uri;
        Log.d(Tag, "sharing:" + file.getAbsolutePath());
        uri = createShareFile(context, file, table);
        Log.d(Tag, "sharing:" + uri.toString());
        return uri;
    }

    /**
     * Unlike createShareFile, this never looks for an existing row: each call inserts a new image
     * entry with a fixed image/jpeg MIME type.
     */
    public static Uri createShareFileByName(Context context,String path) {
        ContentValues contentValues=new ContentValues();
        contentValues.put(MediaStore.Images.Media.DATA,path);
        contentValues.put("mime_type","image/jpeg");
        Uri ret_uri=context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,contentValues);
        Log.d(Tag + "==", ret_uri.toString());
        return ret_uri;
    }

    /**
     * Looks up the row whose _data column equals the file's absolute path and builds its content
     * URI from the row id, e.g. id 42 in the images table gives that table's URI with "/42"
     * appended. A null cursor or no matching row falls through to an insert.
     */
    public static Uri createShareFile(Context context, File file, Uri table) {
        Uri uri;
        String filePath = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                table, new String[] {
                        MediaStore.Images.Media._ID
                }, "_data=? ", new String[] {
                        filePath
                }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                uri = Uri.withAppendedPath(table, "" + id);
            } else {
                uri = null;
            }
            // The cursor is closed on both the found and the not-found paths before any insert
            // runs.
            cursor.close();
        } else {
            uri = null;
        }

        // 媒体库中没有该文件时插入一条记录
        if (uri == null) {
            ContentValues contentValues=new ContentValues();
            contentValues.put(MediaStore.Images.Media.DATA,filePath);
            // The new row carries only the path, and the URI returned by the insert is the one
            // handed to the receiving app.
            uri=context.getContentResolver().insert(table,contentValues);
        }
        Log.d(Tag + "====", uri.toString());
        return uri;
    }
    /**
     * Used for every entry of the images list, so those paths always go into the images table
     * whatever the type argument says.
     */
    private Uri createShareFileFromName(String path) {
        return createShareFile(new File(makeRealPath(path)), MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    private String getMediaType(String type) {
        String mediaType;
        switch (type) {
            case "text":
                mediaType = "text/plain";
                break;
            case "image":
                mediaType = "image/*";
                break;
            case "images":
                mediaType = "image/*";
                break;
            case "video":
                mediaType = "video/*";
                break;
            case "audio":
                mediaType = "audio/*";
                break;
            case "file":
                mediaType = "*/*";
                break;
            case "url":
                mediaType = "text/*";
                break;
            default:
                mediaType = "*/*";
                break;

        }
        return mediaType;
    }

    /**
     * Returns exactly one reply per call: either showWarning followed by an early return, or the
     * code 0 map at the end.
     */
    private void share(MethodCall call, Result result) {
        Intent intent = new Intent();
        String app = call.argument("app");
        ArrayList<String> images = call.argument("images");
        if (!isTextEmpty(app)) {
            ComponentName componentName = null;
            // Unknown app names leave the intent untargeted, so the chooser lists every matching
            // app.
            switch (app) {
                case "wx":
                    // 微信
                    componentName = new ComponentName("com.tencent.mm",
                            "com.tencent.mm.ui.tools.ShareImgUI");
                    break;
                case "qq":
                    // QQ
                    componentName = new ComponentName("com.tencent.mobileqq",
                            "com.tencent.mobileqq.activity.JumpActivity");
                    break;
                case "qzone":
                    // QQ空间
                    componentName = new ComponentName("com.qzone",
                            "com.qzonex.module.operation.ui.QZonePublishMoodActivity");
                    break;
                case "wxcircle":
                    // 微信朋友圈
                    componentName = new ComponentName("com.tencent.mm",
                            "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                    break;
                // Weibo is limited by package only, leaving the system to choose which of its
                // activities receives the send.
                case "wb":
                    // 微博
                    intent.setPackage("com.sina.weibo");
                    break;
            }
            if (componentName != null) {
                intent.setComponent(componentName);
            }
        }

        // Set before the content is known; the multi-image branch later switches it to
        // ACTION_SEND_MULTIPLE.
        intent.setAction(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String shareMediaType;
        String text = call.argument("text");
        String shareType = "text";
        // When type is missing or "", the share defaults to text.
        if (!isTextEmpty(call.argument("type"))) {
            shareType = call.argument("type");
        }
        shareMediaType = getMediaType(shareType);
        String localPath = call.argument("path");
        // A non-null images list takes precedence: type-specific handling and the path argument
        // are then ignored, and only the mapped MIME type is used.
        if (images != null) {
            intent.setType(shareMediaType);

            // The timeline target gets a single ACTION_SEND with just the first image, and the
            // text argument is not attached.
            if (app != null && app.equals("wxcircle")) {
                String path = images.get(0);
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, createShareFileFromName(path));
            } else {
                // Each image path becomes its own MediaStore URI, which may insert rows as a side
                // effect.
                ArrayList<Uri> uriArrayList = new ArrayList<Uri>();
                for (int i = 0; i < images.size(); i++) {
                    uriArrayList.add(createShareFileFromName(images.get(i)));
                }
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriArrayList);
                if (!isTextEmpty(text)) {
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                }
            }
            // Text goes with the images only in the multi-image branch above.
            startActivity(Intent.createChooser(intent, "分享"));
        } else {
            // A non-text share needs a path; for example type "image" with path "" gets error -1
            // and no chooser.
            if (!"text".equals(shareType) && isTextEmpty(localPath)) {
                Log.i(Tag, "share type:" + shareMediaType + ",path:" + localPath);
                showWarning(result);
                return;
            }
            if (!isTextEmpty(text) && "text".equalsIgnoreCase(shareType)) {
                Log.i(Tag, "share text");
                // For the timeline target no MIME type is set, so the intent carries only the
                // action, the component and the text.
                if (app != null && app.equals("wxcircle")) {
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                } else {
                    intent.setType(shareMediaType);
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                }
                startActivity(Intent.createChooser(intent, "分享"));
            } else if (!isTextEmpty(text) && "url".equalsIgnoreCase(shareType)) {
                Log.i(Tag, "share url");
                intent.setType(shareMediaType);
                // Text and path are joined with a space, e.g. text "Hi" and path "p" give "Hi p".
                intent.putExtra(Intent.EXTRA_TEXT, text + " " + localPath);
                startActivity(Intent.createChooser(intent, "分享"));
            } else if ("image".equalsIgnoreCase(shareType) && !isTextEmpty(localPath)) {
                Log.i(Tag, "share image");
                intent.setType(shareMediaType);
                intent.setAction(Intent.ACTION_SEND);
                localPath = makeRealPath(localPath);
                File f = new File(localPath);
                if (!f.exists()) {
                    showWarning(result);
                    return;
                }
                //分享本地图片
                Uri uri = createShareFile(f, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                if (!isTextEmpty(text)) {
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                }
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(intent, "分享"));
            } else if ("video".equalsIgnoreCase(shareType) && !isTextEmpty(localPath)) {
                //分享视频
                Log.i(Tag, "share video");
                intent.setType(shareMediaType);
                localPath = makeRealPath(localPath);
                File f = new File(localPath);
                if (!f.exists()) {
                    showWarning(result);
                    return;
                }
                Uri uri = createShareFile(f, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                if (!isTextEmpty(text)) {
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                }
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(intent, "分享"));
            } else if ("audio".equalsIgnoreCase(shareType) && !isTextEmpty(localPath)) {
                //分享音频
                Log.i(Tag, "share audio");
                intent.setType(shareMediaType);
                localPath = makeRealPath(localPath);
                File f = new File(localPath);
                if (!f.exists()) {
                    showWarning(result);
                    return;
                }
                Uri uri = createShareFile(f, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                if (!isTextEmpty(text)) {
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                }
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(intent, "分享"));
            } else if ("file".equalsIgnoreCase(shareType) && !isTextEmpty(localPath)) {
                //分享文件
                Log.i(Tag, "share file");
                intent.setType(shareMediaType);
                localPath = makeRealPath(localPath);
                File f = new File(localPath);
                if (!f.exists()) {
                    showWarning(result);
                    return;
                }
                // Generic files go to the "external" files table, which is not limited to a single
                // media type.
                Uri uri = createShareFile(f, MediaStore.Files.getContentUri("external"));
                if (!isTextEmpty(text)) {
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                }
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(intent, "分享"));
            } else if ("url".equalsIgnoreCase(shareType) && !isTextEmpty(localPath)) {
                intent.setType(shareMediaType);
                intent.putExtra(Intent.EXTRA_TEXT, localPath);
                startActivity(Intent.createChooser(intent, "分享"));
            }
        }

        // 分享OK之后，返回信息
        Map<String, Object> shareResult = new HashMap<String, Object>();
        shareResult.put("action", "share");
        shareResult.put("code", 0);
        result.success(shareResult);
    }

    /**
     * The arguments are passed on in the opposite order: url first, then text.
     */
    private void shareLinkToWxCircle(String text, String url) {
        WXEntryActivity.shareLinkToCircle(context, url, text);
    }
}
