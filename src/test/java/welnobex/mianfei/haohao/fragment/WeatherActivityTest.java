/*
 * Robolectric tests of WeatherActivity and its ContentFragment pages. A class-wide HTTP server on
 * the loopback interface answers each path with the matching file under stubs/adlist. It first
 * waits on the adListHeld latch, so one test can hold the answer back. start() builds the activity
 * and polls until page 0 has a view, a WebView and a first loaded URL. The leaving test shows that
 * this first load waits on the ad list. page() finds fragments by their title argument, which
 * WeatherActivity sets to the page index.
 */
package welnobex.mianfei.haohao.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

import pl.droidsonroids.gif.GifImageView;
import welnobex.mianfei.haohao.R;

@RunWith(RobolectricTestRunner.class)
public class WeatherActivityTest {
    private static HttpServer adList;
    /**
     * A count of zero serves at once. A test swaps in a count of one to hold responses. The field
     * is volatile because the server thread reads it.
     */
    private static volatile CountDownLatch adListHeld = new CountDownLatch(0);
    private WeatherActivity activity;

    /** Serves the ad-list stand-in in stubs/adlist, which stubs/hosts puts at adlist.example. */
    @BeforeClass
    public static void serveAdList() throws IOException {
        // Port 80 is the default for http URLs that name no port, so such requests reach this
        // server.
        adList = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        adList.createContext("/", exchange -> {
            try {
                // Blocks the server thread until the latch opens. An interrupt fails the exchange
                // as an IOException.
                adListHeld.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // The request path picks the file: a request for /x reads stubs/adlist/x, relative to
            // the working directory. A missing file throws, and the exchange fails.
            byte[] page = Files.readAllBytes(Paths.get("stubs/adlist", exchange.getRequestURI().getPath()));
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        adList.start();
    }

    @AfterClass
    public static void stopAdList() {
        adList.stop(0);
    }

    private WebView start() throws InterruptedException {
        activity = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        // Up to 100 rounds of 50 ms, about five seconds, idling the main looper so posted results
        // land. The checks go in stages because the view, then the WebView, then the URL appear
        // one after another.
        for (int i = 0; i < 100 && (page(0).getView() == null || webView(0) == null
                || shadowOf(webView(0)).getLastLoadedUrl() == null); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return webView(0);
    }

    private Fragment page(int index) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Every fragment in the manager must carry arguments, or this throws.
            if (String.valueOf(index).equals(fragment.getArguments().getString("title"))) {
                return fragment;
            }
        }
        return null;
    }

    private WebView webView(int index) {
        // Needs the page to exist and to have its view already.
        return page(index).getView().findViewById(R.id.video_webview);
    }

    private int loadingDialogsShowing() {
        int showing = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also keeps dialogs shown earlier, so only LoadingDialogs still
            // showing are counted.
            showing += dialog instanceof LoadingDialog && dialog.isShowing() ? 1 : 0;
        }
        return showing;
    }

    @Test
    public void startLoadsWeatherPagesAndDismissesLoading() throws InterruptedException {
        WebView first = start();
        assertEquals("http://m.weather.com.cn/", shadowOf(first).getLastLoadedUrl());
        WebViewClient client = shadowOf(first).getWebViewClient();
        assertTrue(client instanceof ContentFragment.NoAdWebViewClient);
        assertEquals(WebSettings.LOAD_DEFAULT, first.getSettings().getCacheMode());
        // Two loading dialogs show at start, one per page created, since the pager also builds the
        // neighbouring page. Finishing page 0 dismisses only its own.
        assertEquals(2, loadingDialogsShowing());
        client.onPageFinished(first, "http://m.weather.com.cn/");
        assertEquals(1, loadingDialogsShowing());

        ViewPager pager = (ViewPager) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Moving to page 1 resumes it, and it has then loaded its own page.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(1).isResumed());
        assertEquals("http://m.weather.com.cn/mweather/101010100.shtml", shadowOf(webView(1)).getLastLoadedUrl());
    }

    @Test
    public void fetchedAdKeysAndAdListAreBlocked() throws InterruptedException {
        WebView first = start();
        WebViewClient client = shadowOf(first).getWebViewClient();
        // A key fetched from the ad list and a built-in entry are both blocked with a response
        // that has no data. The weather page itself gets null and loads normally.
        assertNull(client.shouldInterceptRequest(first, "http://adsrv.weather-ad/banner.js").getData());
        assertNull(client.shouldInterceptRequest(first, "http://cpro.baidustatic.com/cpro/ui/c.js").getData());
        assertNull(client.shouldInterceptRequest(first, "http://m.weather.com.cn/"));
    }

    @Test
    public void offlinePageShowsErrorGif() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        // Offline, page 0's whole view is the GIF, and back finishes the activity.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        assertNotNull(((GifImageView) page(0).getView()).getDrawable());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingBeforeAdListArrivesLoadsNothing() throws InterruptedException {
        // Holds the ad-list answer so the activity can be torn down first. After the release, 40
        // rounds of 50 ms give a late result time to arrive, and the WebView must still have
        // loaded nothing.
        adListHeld = new CountDownLatch(1);
        ActivityController<WeatherActivity> controller = Robolectric.buildActivity(WeatherActivity.class).setup();
        activity = controller.get();
        WebView first = webView(0);
        controller.pause().stop().destroy();
        adListHeld.countDown();
        for (int i = 0; i < 40 && shadowOf(first).getLastLoadedUrl() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(shadowOf(first).getLastLoadedUrl());
    }

    @Test
    public void fullScreenVideoSetsWindowAndBackLeavesIt() throws InterruptedException {
        WebView first = start();
        FrameLayout videoView = page(0).getView().findViewById(R.id.video_view);
        View video = new View(activity);
        final int[] hidden = {0};
        shadowOf(first).getWebChromeClient().onShowCustomView(video, () -> hidden[0]++);
        assertSame(video, videoView.getChildAt(0));
        assertEquals(View.GONE, first.getVisibility());
        // Showing a custom view sets the window's FLAG_FULLSCREEN, which
        // WeatherActivity.setFullScreen switches. Back clears it again.
        assertTrue(fullScreen());

        activity.onBackPressed();
        assertEquals(1, hidden[0]);
        assertEquals(View.VISIBLE, first.getVisibility());
        assertFalse(fullScreen());
        assertFalse(activity.isFinishing());
    }

    private boolean fullScreen() {
        // FLAG_FULLSCREEN is one bit of the flags mask, so it is tested with AND rather than
        // equality.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void backGoesBackInPageThenFinishes() throws InterruptedException {
        ShadowWebView first = shadowOf(start());
        // Back reaches the page because it is resumed and handles back. With history it calls
        // goBack. Without history it declines, and the activity finishes.
        first.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, first.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        first.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void longPressOnImageSavesIt() throws InterruptedException {
        WebView first = start();
        shadowOf(first).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "http://img.example/b.png"));
        // The page fragment is itself the long-click listener, and its save entry enqueues one
        // download.
        assertTrue(((View.OnLongClickListener) page(0)).onLongClick(first));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.save_tv).performClick();
        assertEquals(1, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }
}
