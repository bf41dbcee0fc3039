/*
 * Downloads one image through the system DownloadManager and, when it finishes, either shows a
 * saved toast or decodes the file and sets it as the wallpaper. The constructor registers a
 * completion receiver and builds the request. enqueue then submits the request and stores the id
 * that the receiver compares with each broadcast. The receiver unregisters itself on the matching
 * broadcast, so one instance reacts to one completed download. The path built in the constructor
 * is shared with setWallpaper, which uses the reported file only when that path is empty.
 */
package welnobex.mianfei.haohao;

import android.app.DownloadManager;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class FileDownLoad {
    private Context mcontext;
    private long id;
    private String type;
    private int desiredMinimumHeight;
    private int desiredMinimumWidth;
    /**
     * Full target path inside the public Downloads directory. It is set only when external storage
     * is mounted and otherwise stays null.
     */
    private String pathStr;
    private DownloadManager manager;
    private RequestCompleteReceiver completeReceiver;
    private DownloadManager.Request request;
    private boolean wall;

    public FileDownLoad(Context context, String url, String type, int width, int height, boolean isWall) {
        this.mcontext = context;
        this.wall = isWall;
        this.desiredMinimumWidth = width;
        this.desiredMinimumHeight = height;
        completeReceiver = new RequestCompleteReceiver();
        // Registered before enqueue runs; the receiver ignores every broadcast until one carries
        // the id that enqueue stored.
        context.registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        this.type = type;
        manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        request = new DownloadManager.Request(Uri.parse(url));
        //设置网络类型的三种方式，移动、wifi、都支持
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        //手机版本  //下载可显示
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        request.setVisibleInDownloadsUi(true);
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File dirP = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!dirP.exists()) {
                dirP.mkdirs();
            }
            Log.e("TAG", dirP.getAbsolutePath());
            // The suffix keeps its leading slash, so for a URL ending in /img/pic.jpg it is
            // /pic.jpg and becomes the file name inside Downloads.
            String suffix = url.substring(url.lastIndexOf("/"));
            pathStr = dirP.getAbsolutePath() + "/" + suffix;
            Log.e("图片下载路径", pathStr);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, suffix);
        }
        // For example, a jpg extension gives image/jpeg, while an unknown extension gives a null
        // MIME type.
        String fileExtensionFromUrl = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtensionFromUrl);
        request.setMimeType(mimeType);
    }

    class RequestCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 检查下载状态
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                //判断这次下载任务的ID是否是正在进行的ID
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                // Completion broadcasts for other downloads, from other apps or other instances,
                // fall through here untouched.
                if (downloadId == id) {
                    context.unregisterReceiver(completeReceiver);
                    completeReceiver = null;
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(id);
                    // With the status filter, a failed download returns no row, so fileUrl stays
                    // empty and every branch below does nothing.
                    query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
                    Cursor cursor = manager.query(query);

                    String fileUrl = "";

                    if (cursor.moveToFirst()) {
                        fileUrl = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    }
                    cursor.close();
                    if (wall) {
                        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                            if (!TextUtils.isEmpty(fileUrl)) {
                                setWallpaper(fileUrl);
                            }
                        } else {
                            // Without mounted storage, pathStr was never set, so the local URI is
                            // turned into a file path here before setWallpaper runs.
                            String filePath = getFilePathFromUri(context, Uri.parse(fileUrl));
                            if (filePath != null) {
                                setWallpaper(new File(filePath).getAbsolutePath());
                            }
                        }
                    } else if (!TextUtils.isEmpty(fileUrl)) {
                        Toast.makeText(mcontext, "图片已保存", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Decodes pathStr rather than the argument whenever the constructor set it; the argument only
     * fills an empty pathStr. The desired dimensions are the display size passed in by the caller.
     */
    private void setWallpaper(String file) {
        try {
            if (TextUtils.isEmpty(pathStr)) {
                pathStr = file;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(pathStr);
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(mcontext);
            wallpaperManager.suggestDesiredDimensions(desiredMinimumWidth, desiredMinimumHeight);
            wallpaperManager.setBitmap(bitmap);
            Toast.makeText(mcontext, "壁纸设置成功", Toast.LENGTH_SHORT).show();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes any earlier download from this instance, then resubmits the same request with a new
     * title and description. The new id replaces the old one for the receiver's check.
     */
    public void enqueue(Context context, String url, String description) {
        if (id != 0) {
            manager.remove(id);
            id = 0;

        }
        request.setTitle(url);
        request.setDescription(description);
        this.id = manager.enqueue(request);
    }

    /**
     * A content URI is resolved through the MediaStore data column of its first row, and a file
     * URI through its path. Any other scheme, or no scheme, gives null.
     */
    public String getFilePathFromUri(Context context, Uri uri) {
        String realPath = null;
        //uri有可能是两种格式，一种是content://格式的，还有一种是file://格式的
        if ("content".equals(uri.getScheme())) { //内容提供者格式那种
            String[] proj = new String[]{MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
            cursor.moveToFirst();//指向第一行
            int index = cursor.getColumnIndex(proj[0]);
            realPath = cursor.getString(index);
            cursor.close();

        } else if ("file".equals(uri.getScheme())) { //文件格式的
            realPath = new File(uri.getPath()).getAbsolutePath();
        }

        return realPath;
    }
}
