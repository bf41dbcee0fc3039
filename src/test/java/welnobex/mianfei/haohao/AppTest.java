/*
 * Robolectric tests of helpers used across the app: AiActivity's first load, ADFilterTool's logo
 * swap and ad match, Constants.getData's callbacks, and FileDownLoad's completion for a saved
 * image and for a wallpaper. getData is run against a local HTTP server and against a closed port.
 * The download tests drive completion by hand. enqueue records a request in the shadow
 * DownloadManager. complete then broadcasts ACTION_DOWNLOAD_COMPLETE for the first queued id and
 * idles the main looper, so the completion work runs before the asserts.
 */
package welnobex.mianfei.haohao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import welnobex.mianfei.haohao.app.Constants;
import welnobex.mianfei.haohao.fragment.AiActivity;
import welnobex.mianfei.haohao.https.KalleCustomConfiguration;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aiActivityOpensVideoSearch() {
        AiActivity activity = Robolectric.buildActivity(AiActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        // The expected URL carries the search text percent-encoded as UTF-8, so changing the query
        // text means re-encoding it here.
        assertEquals("http://www.soku.com/m/y/video?q=%E5%B9%BF%E5%9C%BA%E8%88%9E",
                shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getWebViewClient());
    }

    @Test
    public void adFilterToolServesLogoAndMatchesAdList() throws IOException {
        WebResourceResponse logo = ADFilterTool.modifyLogo(app, "http://site/images/logo.png");
        assertEquals("image/png", logo.getMimeType());
        assertArrayEquals(app.getAssets().open("ic_launcher.png").readAllBytes(), logo.getData().readAllBytes());
        // A different image name gets null, which means no replacement.
        assertNull(ADFilterTool.modifyLogo(app, "http://site/images/photo.png"));
        assertTrue(ADFilterTool.hasAd(app, "http://googleads.g.doubleclick.net/pagead/ads"));
        assertFalse(ADFilterTool.hasAd(app, "http://m.weather.com.cn/"));
    }

    @Test
    public void getDataHandsBodyOrFailureToCallback() throws Exception {
        // Port 0 lets the OS choose a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            assertEquals("hello", fetch("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
        } finally {
            // Stopping in finally keeps a failed assert from leaving the server bound; a delay of
            // 0 closes it at once.
            server.stop(0);
        }
        int closedPort;
        // Binding and then closing a socket gives a port nothing listens on. The second fetch is
        // refused there and ends in onFailure, whose text starts with "failure".
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        assertTrue(fetch("http://127.0.0.1:" + closedPort + "/").startsWith("failure"));
    }

    private static String fetch(String url) throws InterruptedException {
        final AtomicReference<String> result = new AtomicReference<>();
        Constants.getData(url, new KalleCustomConfiguration.ObjectCallback() {
            @Override
            public void onSuccess(String body) {
                result.set(body);
            }

            @Override
            public void onFailure(IOException e) {
                result.set("failure " + e);
            }
        });
        // Polls up to 100 times at 50 ms, about five seconds. The callbacks are posted to the main
        // looper, and Robolectric runs them only when it is idled, so it is idled each round. A
        // timeout returns null and fails the caller's assert.
        for (int i = 0; i < 100 && result.get() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }

    @Test
    public void downloadIsSavedWithToast() {
        enqueue("http://img.example/a/cat.png", false);
        ShadowDownloadManager manager = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, manager.getRequestCount());
        complete();
        assertEquals("图片已保存", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadForWallpaperSetsIt() throws IOException {
        enqueue("http://img.example/a/dog.png", true);
        // The shadow DownloadManager writes no file, so the test puts a decodable 4x4 PNG in
        // Downloads under the URL's file name before completing.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "dog.png");
        try (OutputStream out = new FileOutputStream(saved)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        complete();
        assertEquals("壁纸设置成功", ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    private void enqueue(String url, boolean wall) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // wall is false for a plain save and true to set the wallpaper on completion, as the two
        // tests above check.
        new FileDownLoad(app, url, "png", 100, 200, wall).enqueue(app, url, "图片下载");
    }

    private void complete() {
        Cursor cursor = ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query());
        // Each test queues one download, so the first row is the one to complete.
        cursor.moveToFirst();
        long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idling delivers the broadcast and runs the receiver's work, after which the toast and
        // the wallpaper can be checked.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
