/*
 * Robolectric tests of MainActivity's WebView behaviour. start() builds a fresh activity before
 * each test and keeps its WebView, the shadow, the WebViewClient and the WebChromeClient for that
 * test. The tests cover the online start and the page-source reload, the offline error GIF, ad
 * blocking and the logo swap, pay-scheme links and loads with a Referer, load and SSL errors,
 * full-screen video, the order of back handling, and saving images on a long press.
 */
package welnobex.mianfei.haohao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import org.jsoup.Jsoup;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.time.Duration;

import pl.droidsonroids.gif.GifImageView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The page the activity should load first, and the base URL when the page source is reloaded.
     */
    private static final String HOME = "http://content.example/newUrlxxShow.asp?id=1";
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;
    private WebChromeClient chrome;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.video_webview);
        shadowWebView = shadowOf(webView);
        client = shadowWebView.getWebViewClient();
        chrome = shadowWebView.getWebChromeClient();
    }

    @Test
    public void onlineStartLoadsHomeAndRefreshesPageSource() {
        assertEquals(HOME, shadowWebView.getLastLoadedUrl());
        assertTrue(client instanceof MainActivity.NoAdWebViewClient);
        assertTrue(chrome instanceof MainActivity.xWebChromeClient);
        assertEquals(WebSettings.LOAD_DEFAULT, webView.getSettings().getCacheMode());
        // onPageFinished and then the JavaScript bridge's showSource act as the page reporting its
        // HTML. Idling the looper for a second lets any posted or delayed reload run before the
        // check.
        client.onPageFinished(webView, HOME);
        String html = "<head><title>t</title></head><body><p>hi";
        ((MainActivity.InJavaScriptLocalObj) shadowWebView.getJavascriptInterface("local_obj")).showSource(html);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Jsoup adds the missing html and body structure and closes open tags, so the expected
        // data is Jsoup's output, not the raw string.
        assertEquals(Jsoup.parse(html).toString(), shadowWebView.getLastLoadDataWithBaseURL().data);
        assertEquals(HOME, shadowWebView.getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void offlineStartShowsErrorGif() {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network makes the app see no connection. A new activity is built after
        // this because start() already built one online.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        GifImageView gif = offline.findViewById(R.id.gif);
        assertNotNull(gif.getDrawable());
        // On the offline screen, back is consumed and finishes the activity.
        assertTrue(offline.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(offline.isFinishing());
    }

    @Test
    public void adRequestsAreBlocked() throws IOException {
        // A blocked ad gets a non-null response with no data stream. Ordinary pages and images get
        // null, which lets the WebView fetch them itself.
        assertNull(client.shouldInterceptRequest(webView, "http://pos.baidu.com/s?id=1").getData());
        assertNull(client.shouldInterceptRequest(webView, HOME));
        assertNull(client.shouldInterceptRequest(webView, "http://content.example/pic.jpg"));
        // A logo path is answered from the app's bundled ic_launcher.png asset.
        WebResourceResponse logo = client.shouldInterceptRequest(webView, "http://x/images/wap/manhua/v1/logo.png");
        assertArrayEquals(activity.getAssets().open("ic_launcher.png").readAllBytes(), logo.getData().readAllBytes());
    }

    @Test
    public void linksOpenPayAppOrLoadWithReferer() {
        // A pay scheme is handed to the system as an ACTION_VIEW intent. An HTTP link is loaded in
        // the same WebView with a fixed Referer header. Both return true.
        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepay=1"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("weixin://wap/pay?prepay=1", intent.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://content.example/next.asp"));
        assertEquals("http://content.example/next.asp", shadowWebView.getLastLoadedUrl());
        assertEquals("http://pay.example", shadowWebView.getLastAdditionalHttpHeaders().get("Referer"));
    }

    @Test
    public void loadErrorsShowErrorPageOrCancel() {
        // A failed host lookup swaps in the bundled error.html asset.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", HOME);
        assertEquals("file:///android_asset/error.html", shadowWebView.getLastLoadedUrl());
        final boolean[] cancelled = {false};
        // An SSL error must cancel the load. This handler only records cancel, and the SslError
        // argument is null here.
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void fullScreenVideoShowsAndBackLeavesIt() {
        FrameLayout videoView = activity.findViewById(R.id.video_view);
        View banner = activity.findViewById(R.id.ban);
        View video = new View(activity);
        // Counts onCustomViewHidden calls for the first and the second custom view.
        final int[] hidden = {0, 0};
        chrome.onShowCustomView(video, () -> hidden[0]++);
        assertSame(video, videoView.getChildAt(0));
        assertEquals(View.VISIBLE, videoView.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.GONE, banner.getVisibility());
        // A second custom view while one is showing is turned away at once: its hidden callback
        // fires and the first view stays the only child.
        chrome.onShowCustomView(new View(activity), () -> hidden[1]++);
        assertEquals(1, hidden[1]);
        assertEquals(1, videoView.getChildCount());

        // Back in full screen leaves it: the first view's callback fires once, the WebView and
        // banner come back, and the activity keeps running.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, hidden[0]);
        assertEquals(0, videoView.getChildCount());
        assertEquals(View.GONE, videoView.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backGoesBackThenFinishes() {
        // Keys other than back return false, so the system handles them.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // setCanGoBack drives the shadow's history. With history, back calls goBack once. Without
        // it, the activity finishes.
        shadowWebView.setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowWebView.setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void longPressOnImageSavesOrSetsWallpaper() {
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // A non-image hit and a data: image URL get no dialog and return false. An HTTP image
        // opens a dialog whose save and wallpaper entries each enqueue one download, and the
        // request count adds up across both.
        shadowWebView.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, "text"));
        assertFalse(activity.onLongClick(webView));
        shadowWebView.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "data:image/png;base64,AA"));
        assertFalse(activity.onLongClick(webView));

        shadowWebView.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "http://img.example/a.png"));
        assertTrue(activity.onLongClick(webView));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.save_tv).performClick();
        // Choosing save also dismisses the dialog.
        assertFalse(dialog.isShowing());
        assertEquals(1, shadowOf(downloads).getRequestCount());

        assertTrue(activity.onLongClick(webView));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.wall_tv).performClick();
        assertEquals(2, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void videoPosterAndLoadingViewComeFromResources() {
        Bitmap poster = chrome.getDefaultVideoPoster();
        // WebChromeClient's default poster is null, so a bitmap 48 pixels wide shows the client
        // supplies its own.
        assertEquals(48, poster.getWidth());
        assertTrue(chrome.getVideoLoadingProgressView() instanceof ProgressBar);
    }
}
