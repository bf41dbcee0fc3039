/*
 * Hosts a WebView browser for a fixed start page, or an animated error screen when no network is
 * connected at launch. A WebViewClient reloads every link in the same WebView with a Referer
 * header, hands one pay-link scheme to an external intent, blanks requests that match the ad list,
 * and injects scripts after each page. A WebChromeClient swaps the WebView for a full-screen video
 * container and back, sharing the custom-view fields with the back-key handling. Long-pressing an
 * image offers to save it or set it as wallpaper through FileDownLoad.
 */
package welnobex.mianfei.haohao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class MainActivity extends Activity implements View.OnLongClickListener {

    private WebView videowebview;

    private FrameLayout bannerContainer;


    private xWebChromeClient xwebchromeclient;
    private FrameLayout videoview;
    /**
     * Updated by onConfigurationChanged and read when full-screen video starts.
     */
    private Boolean isPortrait = true;
    /**
     * Non-null exactly while a full-screen video view is shown; inCustomView and the back key
     * depend on it.
     */
    private View xCustomView;
    private WebChromeClient.CustomViewCallback xCustomViewCallback;

    private String blog1 = "http://content.example/newUrlxxShow.asp?id=1";

    private String error = "<br>请保证网络正常<br>\n<br>欢迎使用本软件<br>\n";

    /**
     * Delay in milliseconds for the next posted reload of the page source. It starts at 1000 and
     * is raised after the first reload runs.
     */
    private int time = 1000;
    /**
     * Element ids that are colored once a page reaches 100 percent progress.
     */
    private static final String[] HIDE_DOM_IDS = {"mod_wdm", "change-pc"};
    /**
     * URL of the last finished page, used as the base URL when the page source is reloaded as
     * data.
     */
    private String baseUrl;


    /**
     * Defines the page function getClass(parent, sClass), which returns the footer elements under
     * parent whose id equals sClass.
     */
    private String fun = "javascript:function getClass(parent,sClass){ var aEle=parent.getElementsByTagName('footer'); var aResult=[]; var i=0; for(i<0;i<aEle.length;i++){ if(aEle[i].id==sClass){ aResult.push(aEle[i]); } }; return aResult; }";
    /**
     * Defines changeContent, which sets display and visibility attributes on the first match for
     * two ids through getClass. That is why it must be loaded after fun.
     */
    private String fun1 = "javascript:function changeContent() { getClass(document,'mod_comm mod_swiper clearfix')[0].setAttribute(\"display\",\"none\");getClass(document,'mod_comm mod_swiper clearfix')[0].setAttribute(\"visibility\",\"hidden\");getClass(document,'air-footer')[0].setAttribute(\"display\",\"none\");getClass(document,'air-footer')[0].setAttribute(\"visibility\",\"hidden\");}";

    Handler handler = new Handler();
    /**
     * Empty task that onShowCustomView removes from handler.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {

        // Connectivity is checked only here. Without a network, the error layout replaces the
        // browser and initData never runs, so the WebView fields stay null, which the back-key
        // handler allows for.
        if (isConnected(this)) {
            setContentView(R.layout.activity_main);
            initData();
        } else {
            setContentView(R.layout.error);
            GifImageView gif = findViewById(R.id.gif);
            try {
                GifDrawable gifDrawable = new GifDrawable(getResources(), R.drawable.loading);
                gif.setImageDrawable(gifDrawable);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void initData() {
        bannerContainer = this.findViewById(R.id.ban);
        initwidget();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e("postDelayed", "run: ----->>postDelayed");
            }
        }, 10000);
    }

    private void initwidget() {
        videoview = this.findViewById(R.id.video_view);
        videowebview = this.findViewById(R.id.video_webview);
        videowebview.setOnLongClickListener(this);
        WebSettings webSettings = videowebview.getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webSettings.setGeolocationDatabasePath("/data/data/org.itri.html5webview/databases/");
        webSettings.setBuiltInZoomControls(true);//启动内置缩放
        webSettings.setJavaScriptEnabled(true);//启动js
        webSettings.setUseWideViewPort(true);//设定支持viewport
        webSettings.setSupportZoom(true);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//开启js对window.open()方法的监听。默认为false;
        webSettings.setGeolocationEnabled(true); // 启用地图定位
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);//缓存模式.将设置WebView的缓存模式
        webSettings.setDefaultTextEncodingName("utf-8");//设置字体编码
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // Exposes showSource to page scripts as window.local_obj; onPageFinished uses it to pass
        // each page's HTML back.
        videowebview.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");
        videowebview.loadUrl(blog1);
        // homeurl is the start URL, and requests containing it skip the ad check in
        // shouldInterceptRequest.
        videowebview.setWebViewClient(new NoAdWebViewClient(this, blog1));
        xwebchromeclient = new xWebChromeClient();
        videowebview.setWebChromeClient(xwebchromeclient);
        Log.e("onCre", "initwidget:88888");
    }

    public class xWebChromeClient extends WebChromeClient {
        //视频加载时进程loading
        private View xprogressvideo;

        //视频加载时的图片
        private Bitmap xdefaltvideo;

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // Both orientations request UNSPECIFIED, which lets the system choose.
            if (isPortrait) {
                MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            }
            videowebview.setVisibility(View.GONE);
            // 如果一个视图已经存在，那么立刻终止并新建一个
            if (xCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            handler.removeCallbacks(runnable);
            bannerContainer.setVisibility(View.GONE);
            videoview.addView(view);
            // The view and callback are kept so onHideCustomView can remove the view and notify
            // the WebView later.
            xCustomView = view;
            xCustomViewCallback = callback;
            videoview.setVisibility(View.VISIBLE);


        }

        @Override
        public void onHideCustomView() {
            // Reverses onShowCustomView: it removes the view, clears xCustomView so inCustomView
            // becomes false, notifies the WebView through the saved callback, and restores the
            // page and banner.
            if (xCustomView == null)//不是全屏播放状态
                return;

            // Hide the custom view.
            MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            xCustomView.setVisibility(View.GONE);

            // Remove the custom view from its container.
            videoview.removeView(xCustomView);
            xCustomView = null;
            videoview.setVisibility(View.GONE);
            xCustomViewCallback.onCustomViewHidden();// Show the content view.
            videowebview.setVisibility(View.VISIBLE);
            bannerContainer.setVisibility(View.VISIBLE);

        }

        /**
         * 视频加载时的图片
         */
        @Override
        public Bitmap getDefaultVideoPoster() {
            // Decoded once on first request and reused afterwards.
            if (xdefaltvideo == null) {
                xdefaltvideo = BitmapFactory.decodeResource(getResources(), R.drawable.videoicon);
            }
            return xdefaltvideo;
        }

        /**
         * 视频加载时loading
         */
        @Override
        public View getVideoLoadingProgressView() {

            // Inflated once and reused for each later video load.
            if (xprogressvideo == null) {
                LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                xprogressvideo = inflater.inflate(R.layout.video_loading_progress, null);
            }
            return xprogressvideo;
        }

        //当WebView的标题变化时，回调该接口。
        @Override
        public void onReceivedTitle(WebView view, String title) {
            MainActivity.this.setTitle(title);
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            super.onProgressChanged(view, progress);
            Log.d("SEARCH_TAG", "on page progress changed and progress is " + progress);
            // At 100 percent, the script built from HIDE_DOM_IDS runs in the page.
            if (progress == 100) {
                String javascript = getDomOperationStatements(HIDE_DOM_IDS);
                videowebview.loadUrl(javascript);
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes full-screen video, then steps back in history, and otherwise blanks
        // the page and finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (inCustomView()) {
                hideCustomView();
                return true;
            }
            //处理页面返回
            if (videowebview != null && videowebview.canGoBack()) {
                videowebview.goBack();// goBack()表示返回WebView的上一页面
                return true;
            }
            else {
                if (videowebview != null) {
                    videowebview.loadUrl("about:blank");// 清空WebView内容
                }
                finish();
                Log.i("testwebview", "===>>>2");
            }
        }

        // Every back press reports itself as handled, including the finishing path; other keys go
        // to the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    public boolean inCustomView() {
        return xCustomView != null;
    }

    public void hideCustomView() {
        xwebchromeclient.onHideCustomView();
    }

    /**
     * Builds one self-invoking script that colors each listed element red. For {"mod_wdm"} it
     * yields javascript:(function() { var item =
     * document.getElementById('mod_wdm');item.style.backgroundColor = 'red';})().
     */
    public static String getDomOperationStatements(String[] domIds) {
        StringBuilder builder = new StringBuilder();
        builder.append("javascript:");
        builder.append("(function() { ");

        for (String id : domIds) {
            builder.append("var item = document.getElementById('");
            builder.append(id);
            builder.append("');");
            // An id with no matching element leaves item null, so this assignment throws and the
            // ids after it are not colored.
            builder.append("item.style.backgroundColor = 'red';");
            Log.i("webviewtest", "getDomOperationStatements: " + id);
        }
        builder.append("})()");
        return builder.toString();
    }

    /**
     * Parses the page source with Jsoup and reloads it as data against baseUrl, so relative links
     * resolve against the last page. time is read when the post is made, so the first call waits
     * 1000 ms and calls after the first run wait the raised value.
     */
    private void refreshHtmlContent(final String html) {
        Log.i("网页内容", html);
        // Posting to the WebView moves the work onto the UI thread, because JavaScript interface
        // calls arrive on a separate thread.
        videowebview.postDelayed(new Runnable() {
            @Override
            public void run() {
                Document document = Jsoup.parse(html);
                String htmlLeft = document.toString();
                videowebview.loadDataWithBaseURL(baseUrl, htmlLeft, "text/html", "utf-8", null);
                time = 1900000000;

            }
        }, time);


    }

    final class InJavaScriptLocalObj {
        @JavascriptInterface
        public void showSource(String html) {
            refreshHtmlContent(html);
            Log.e("InJavaScriptLocalObj", "showSource:--------->> 2222");
        }
    }

    public class NoAdWebViewClient extends WebViewClient {
        private Context context;
        private String homeurl;

        public NoAdWebViewClient(Context context, String homeurl) {
            this.context = context;
            this.homeurl = homeurl;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i("webviewtest", "shouldOverrideUrlLoading: " + url);
            String fr = "http://pay.example"; //微信支付回跳地址
            if (url.startsWith("weixin://wap/pay?")) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
                return true;
            }
            Map<String, String> map = new HashMap<>();
            map.put("Referer", fr);
            view.loadUrl(url, map);
            return true;
        }


        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {// 证书校验失败时终止加载
            // Cancelling makes any page with a certificate error stop loading instead of going on.
            sslErrorHandler.cancel();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String alertUrl) {
            // A reported load error replaces the page with the bundled error.html asset.
            videowebview.loadUrl("file:///android_asset/error.html");
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String urlore) {
            // Runs off the UI thread for each request. Lowercasing makes the logo, home-URL and ad
            // checks case-insensitive, and the lowercased URL is also what super receives.
            String url = urlore.toLowerCase();
            Log.e("rul+web", "shouldInterceptRequest: " + url);
            // The logo is checked first. If opening the asset fails, the request falls through to
            // the checks below.
            if (url.contains("images/wap/manhua/v1/logo.png")) {
                try {
                    Log.e("WebResourceResponse", "WebResourceResponse:555555 ");
                    return new WebResourceResponse("image/png", "utf-8", getAssets().open("ic_launcher.png"));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Anything containing the home URL loads normally. Otherwise an ad match gets a
            // response with no data, so that resource never loads.
            if (url.contains(homeurl.toLowerCase())) {
                Log.e("rul+web", "第一层if错误: ");
                return super.shouldInterceptRequest(view, url);
            } else {
                Log.e("rul+web", "第一层if: " + homeurl);
                if (!ADFilterTool.hasAd(context, url)) {
                    Log.e("rul+web", "第二层if: " + ADFilterTool.hasAd(context, url));
                    return super.shouldInterceptRequest(view, url);
                } else {
                    Log.e("rul+web", "第二层if错误: ");
                    return new WebResourceResponse(null, null, null);
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.e("onPageFinished", "onPageFinished:--------->> " + url);
            // Stored before the source is sent back, so refreshHtmlContent reloads against this
            // page.
            baseUrl = url;
            // Sends the html element's innerHTML, wrapped in head tags, to showSource through the
            // bridge.
            view.loadUrl("javascript:window.local_obj.showSource('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            // Each loadUrl runs as a separate script, so one that throws on a missing element does
            // not stop the ones after it.
            videowebview.loadUrl("javascript:(function() { document.getElementsByClassName('hashover')[0].style.display='none'; })()");
            videowebview.loadUrl("javascript:(function() { document.getElementById('hashover').style.display='none';})()");
            videowebview.loadUrl("javascript:(function() { document.getElementById('change-pc').style.backgroundColor = 'red' ;})()");

            // Only URLs containing qqgexing get the two function definitions followed by the
            // changeContent call, in that order, since the call needs both to be defined.
            if (url != null && url.contains("qqgexing")) {
                view.loadUrl(fun);
                view.loadUrl(fun1);
                view.loadUrl("javascript:changeContent();");
                super.onPageFinished(view, url);
            }

        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i("testwebview", "=====<<<  onConfigurationChanged  >>>=====");
        super.onConfigurationChanged(newConfig);
        // Only landscape and portrait update the flag; any other orientation value leaves it
        // unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.i("webview", "   现在是横屏1");
            isPortrait = false;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.i("webview", "   现在是竖屏1");
            isPortrait = true;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // The listener is set only on the WebView in initwidget, so this cast holds.
        WebView webView = (WebView) v;
        WebView.HitTestResult hit = webView.getHitTestResult();
        int hitType = hit.getType();
        // Only image hits whose source starts with http open the dialog. Other long presses return
        // false so the default handling goes on.
        if (hitType == WebView.HitTestResult.IMAGE_TYPE || hitType == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            final String imageUrl = hit.getExtra();
            if (imageUrl.startsWith("http")) {
                View view = getLayoutInflater().inflate(R.layout.dialog_layout, null);
                final AlertDialog dialog = new AlertDialog.Builder(this)
                        .setView(view)
                        .create();
                View save = view.findViewById(R.id.save_tv);
                View wall = view.findViewById(R.id.wall_tv);
                save.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downLoad(imageUrl, false);
                        dialog.dismiss();
                    }
                });
                wall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downLoad(imageUrl, true);
                        dialog.dismiss();
                    }
                });
                dialog.show();
                return true;
            }
        }
        return false;
    }

    private void downLoad(final String imageUrl, boolean paper) {
        // The display width and height become the wallpaper's desired dimensions.
        int width = getWindowManager().getDefaultDisplay().getWidth();
        int height = getWindowManager().getDefaultDisplay().getHeight();
        // Each request builds a new FileDownLoad, which registers its own completion receiver on
        // this activity.
        FileDownLoad fileDownLoad = new FileDownLoad(this, imageUrl, "png", width, height, paper);
        fileDownLoad.enqueue(MainActivity.this, imageUrl, "图片下载");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * True only when an active network exists and is both connected and in the CONNECTED state; a
     * missing ConnectivityManager counts as offline.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = null;
        if (conn != null) {
            networkinfo = conn.getActiveNetworkInfo();
        }
        return networkinfo != null && networkinfo.isConnected() && networkinfo.getState() == NetworkInfo.State.CONNECTED;
    }
}
