/*
 * Shows one of eight weather pages in a WebView, chosen by the "title" argument, with a loading
 * dialog and a GIF error screen when offline. onCreateView runs initView, which picks the address
 * in initData and starts getData; that thread scrapes list items from a block-list page into
 * mStringList and then posts MESSAGE_ID, so the WebView is set up and loaded only after the list
 * fetch ends. NoAdWebViewClient answers off-page requests that match the list or ADFilterTool with
 * empty responses, runs script on finished pages to hide elements, and dismisses the dialog.
 * xWebChromeClient moves full-screen video into a separate container, and long-pressing an image
 * offers a download or wallpaper.
 */
package welnobex.mianfei.haohao.fragment;

import welnobex.mianfei.haohao.ADFilterTool;
import welnobex.mianfei.haohao.FileDownLoad;
import welnobex.mianfei.haohao.FullScreenUtil;
import welnobex.mianfei.haohao.R;
import welnobex.mianfei.haohao.webview.BackHandlerHelper;
import welnobex.mianfei.haohao.webview.FragmentBackHandler;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * The long-click listener is attached to the WebView for image saving, and FragmentBackHandler
 * lets the host route back presses to onBackPressed.
 */
public class ContentFragment extends Fragment implements View.OnLongClickListener, FragmentBackHandler {

    /**
     * Set by initData from the "title" argument; it stays null when that argument is none of "0"
     * to "7".
     */
    private String url;

    private xWebChromeClient xwebchromeclient;
    /**
     * Non-null exactly while a full-screen video view is shown; onBackPressed and onHideCustomView
     * use it as the full-screen flag.
     */
    private View xCustomView;
    private FrameLayout videoview;
    /**
     * Kept so onHideCustomView can tell the WebView that the full-screen view was closed.
     */
    private WebChromeClient.CustomViewCallback xCustomViewCallback;
    private Boolean isPortrait = true;
    private WebView videowebview;
    private LayoutInflater inflater;
    private ViewGroup container;
    private LoadingDialog dialog;
    private View view;
    /**
     * Filled on the getData thread and read by shouldInterceptRequest through ADFilterTool.isGg;
     * it is replaced by a new empty list on every initView call.
     */
    private List<String> mStringList;
    /**
     * Argument key written by newInstance and read by initData.
     */
    private static final String KEY = "title";
    private static final int MESSAGE_ID = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflater and container are stored because initView inflates its layout outside this
        // callback.
        this.inflater = inflater;
        this.container = container;
        initView();
        return view;
    }

    public void initView() {
        mStringList = new ArrayList<>();
        Log.e("00000", "initView: ");
        dialog = new LoadingDialog(getActivity());
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        // The dialog is shown before any loading; on the connected path onPageFinished dismisses
        // it, and because it is cancelable the back key can close it, though touching outside
        // cannot.
        dialog.show();
        // Offline, only the error layout with a GIF is inflated, so videowebview stays null. Calls
        // that use it, other than the back handler, assume the connected path ran.
        if (isConnected(getActivity())) {
            view = inflater.inflate(R.layout.content_fragment, container, false);
            initData();
            Log.e("isConnected", "initView000: ");
        } else {
            view = inflater.inflate(R.layout.error, container, false);
            GifImageView gifImageView = view.findViewById(R.id.gif);
            try {
                GifDrawable gifFromResource = new GifDrawable(getResources(), R.drawable.loading);
                gifImageView.setImageDrawable(gifFromResource);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * getArguments() must be non-null, so the fragment has to be made by newInstance; for example
     * newInstance("3") leads to the fourth weather address being chosen here.
     */
    private void initData() {
        String string = getArguments().getString(KEY);
        Log.e("TAG00", "initData: " + string);
        if ("0".equals(string)) {
            url = "http://m.weather.com.cn/";
        }
        if ("1".equals(string)) {
            url = "http://m.weather.com.cn/mweather/101010100.shtml";
        }
        if ("2".equals(string)) {
            url = "http://m.weather.com.cn/mweather/101020100.shtml";
        }
        if ("3".equals(string)) {
            url = "http://m.weather.com.cn/mweather/101280601.shtml";
        }
        if ("4".equals(string)) {
            url = "http://m.weather.com.cn/mweather/101280101.shtml";
        }
        if ("5".equals(string)) {
            url = "http://m.weather.com.cn/mweather/101040100.shtml";
        }
        if ("6".equals(string)) {
            url = "http://m.weather.com.cn/mweather/101030100.shtml";
        }
        if ("7".equals(string)) {
            url = "http://m.weather.com.cn/mweather/101320101.shtml";
        }
        // This mUrl is the fragment's own field holding the block-list page, and page loading
        // waits until that fetch finishes.
        getData(mUrl);
    }

    /**
     * Reached only from mHandler on the main thread, after the block list has been gathered; the
     * parameter carries the same value as the url field.
     */
    private void initwidget(String url) {
        videoview = view.findViewById(R.id.video_view);

        videowebview = view.findViewById(R.id.video_webview);
        videowebview.setOnLongClickListener(this);
        WebSettings settings = videowebview.getSettings();
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setSavePassword(true);
        settings.setSaveFormData(true);
        settings.setGeolocationDatabasePath("/data/data/org.itri.html5webview/databases/");
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setGeolocationEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(false);
        settings.setSupportZoom(true);
        settings.setLoadWithOverviewMode(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        // Cached copies are used only while fresh, so the weather is fetched again once it expires.
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // setMixedContentMode exists only from Lollipop on, so older versions skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        xwebchromeclient = new xWebChromeClient();
        videowebview.setWebChromeClient(xwebchromeclient);
        Log.e("onCress", "initwidget:88888" +url );
        videowebview.loadUrl(url);

        videowebview.setWebViewClient(new NoAdWebViewClient(getActivity(), url));

    }

    public class xWebChromeClient extends WebChromeClient {

        private Bitmap xdefaltvideo;
        private View xprogressvideo;


        /**
         * The page is hidden before the check, and a second full-screen request while one is
         * active is refused at once through its callback.
         */
        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            //播放时屏幕的方向
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            videowebview.setVisibility(View.GONE);
            //if a view already exists then immediately terminate the new one
            if (xCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            // The player view goes into videoview, and both it and the callback are kept so
            // onHideCustomView can undo the switch.
            videoview.addView(view);
            xCustomView = view;
            xCustomViewCallback = callback;

            videoview.setVisibility(View.VISIBLE);
            FullScreenUtil.doFullScreen(true);


        }

        @Override
        public void onHideCustomView() {
            // With no full-screen view this returns early, so hideCustomView and repeated hide
            // events do nothing.
            if (xCustomView == null)//不是全屏播放状态
                return;

            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            xCustomView.setVisibility(View.GONE);
            // The view is removed and the field cleared before the WebView is told, so
            // inCustomView already reports false by then.
            videoview.removeView(xCustomView);
            xCustomView = null;
            videoview.setVisibility(View.GONE);
            xCustomViewCallback.onCustomViewHidden();
            videowebview.setVisibility(View.VISIBLE);
            FullScreenUtil.doFullScreen(false);

        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            // The poster is decoded once and reused on later calls.
            if (xdefaltvideo == null) {
                xdefaltvideo = BitmapFactory.decodeResource(getResources(), R.drawable.videoicon);
            }
            return xdefaltvideo;
        }

        @Override
        public View getVideoLoadingProgressView() {
            if (xprogressvideo == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                // Inflated with no parent and cached, so the WebView gets the same progress view
                // each time.
                xprogressvideo = inflater.inflate(R.layout.video_loading_progress, null);
            }
            return xprogressvideo;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // Each page title the WebView reports becomes the activity title.
            getActivity().setTitle(title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            super.onProgressChanged(view, newProgress);
            Log.d("SEARCH_TAG", "on page progress changed and progress is " + newProgress);
        }
    }

    public boolean inCustomView() {
        return (xCustomView != null);
    }

    public void hideCustomView() {
        xwebchromeclient.onHideCustomView();
    }

    @Override
    public boolean onBackPressed() {
        // Back first leaves full screen, then goes back in WebView history, and only then blanks
        // the page and finishes the activity.
        if (inCustomView()) {
            hideCustomView();
            return true;
        }
        // The null check covers the offline layout, where the WebView was never found.
        if (videowebview != null && videowebview.canGoBack()) {
            videowebview.goBack();
            return true;
        } else {
            if (videowebview != null) {
                videowebview.loadUrl("about:blank");
            }
            getActivity().finish();
        }
        Log.i("testwebview", "===>>>2");
        return BackHandlerHelper.handleBackPress(this);
    }

    /**
     * 手机横竖屏切换
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i("testwebview", "=====<<<  onConfigurationChanged  >>>=====");
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 此刻activity是横屏
            Log.i("webview", "   现在是横屏1");
            // Only the landscape and portrait values change isPortrait; other orientations leave
            // it as it was.
            isPortrait = false;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 此刻activity是竖屏
            Log.i("webview", "   现在是竖屏1");
            isPortrait = true;
        }

    }

    @Override
    public boolean onLongClick(View v) {
        WebView webView = (WebView) v;
        WebView.HitTestResult result = webView.getHitTestResult();
        int type = result.getType();
        // Every hit type other than an image is passed on and not handled here.
        if (type != WebView.HitTestResult.IMAGE_TYPE && type != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            return false;
        } else {
            final String imageUrl = result.getExtra();
            // Only addresses starting with "http" (which covers https) offer saving; other image
            // sources pass through unhandled.
            if (!imageUrl.startsWith("http")) {
                return false;
            }
            View view = getLayoutInflater(null).inflate(R.layout.dialog_layout, null);
            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setView(view)
                    .create();

            //保存到本地
            view.findViewById(R.id.save_tv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The save option passes false and the wallpaper option below passes true as
                    // the last argument of downLoad.
                    downLoad(imageUrl, false);
                    alertDialog.dismiss();
                }
            });
            //保存到壁纸
            view.findViewById(R.id.wall_tv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downLoad(imageUrl, true);
                    alertDialog.dismiss();
                }
            });

            alertDialog.show();
        }


        return true;
    }

    private void downLoad(String imageUrl, boolean paper) {
        //获得屏幕的宽高
        int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        int height = getActivity().getWindowManager().getDefaultDisplay().getHeight();
        FileDownLoad fileDownLoad = new FileDownLoad(getActivity(), imageUrl, "png", width, height, paper);
        fileDownLoad.enqueue(getActivity(), imageUrl, "图片下载");
    }

    /**
     * True only when an active network exists, reports connected, and its state is CONNECTED; a
     * missing ConnectivityManager or no active network gives false.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                NetworkInfo.State state = networkInfo.getState();
                return state == NetworkInfo.State.CONNECTED;
            }
        }
        return false;
    }

    /**
     * 静态方法传值
     */
    public static ContentFragment newInstance(String title) {
        ContentFragment fragment = new ContentFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY, title);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * homeurl is the address of the page being shown, and shouldInterceptRequest uses it to tell
     * the page's own resources from others.
     */
    public class NoAdWebViewClient extends WebViewClient {

        private Context context;
        private String homeurl;

        public NoAdWebViewClient(Context context, String url) {
            this.context = context;
            this.homeurl = url;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i("webviewtest", "shouldOverrideUrlLoading: " + url);
            // Every link is loaded again by this fragment's WebView, and returning true stops the
            // WebView from handling that navigation itself.
            videowebview.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels that load instead of continuing.
            handler.cancel();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // The address is lowercased before the checks below and before it is passed on to
            // super.
            final String urlStr = url.toLowerCase();
            if (!urlStr.contains(homeurl))//对当前页面资源进行广告过滤
            {
                if (ADFilterTool.isGg(mStringList, urlStr)) {
                    // An empty WebResourceResponse with null type, encoding and data answers the
                    // request in place of the real resource, so it is not fetched.
                    return new WebResourceResponse(null, null, null);
                }

                // A request that misses the scraped list is then checked by ADFilterTool.hasAd,
                // and only a request that both checks pass is loaded normally.
                if (!ADFilterTool.hasAd(context, urlStr)) {

                    return super.shouldInterceptRequest(view, urlStr);

                } else {

                    return new WebResourceResponse(null, null, null);
                }
            }
            //对当前页面不进行过滤
            return super.shouldInterceptRequest(view, urlStr);

        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // The two javascript: loads define the helper functions, and the third calls
            // changeContent, so that order is needed; other pages get no script.
            if (url != null && url.contains("m.weather.com.cn")) {

                view.loadUrl(fun);
                view.loadUrl(fun1);
                view.loadUrl("javascript:changeContent();");

                super.onPageFinished(view, url);
            }

            // The dialog is dismissed on every finished page, not only on weather pages.
            dialog.dismiss();
        }

        /**
         * getClass gathers the div elements under parent whose className equals sClass exactly.
         */
        private String fun = "javascript:function getClass(parent,sClass){ var aEle=parent.getElementsByTagName('div'); var aResult=[]; var i=0; for(i<0;i<aEle.length;i++){ if(aEle[i].className==sClass){ aResult.push(aEle[i]); } }; return aResult; }";
        /**
         * changeContent hides the first div with class 'xuan', the first with class 'fnav', and
         * the element with id 'air-footer', setting both display and visibility.
         */
        private String fun1 = "javascript:function changeContent() { "
                + "getClass(document,'xuan')[0].style.display='none';"
                + "getClass(document,'xuan')[0].style.visibility='hidden';"
                + "getClass(document,'fnav')[0].style.display='none';"
                + "getClass(document,'fnav')[0].style.visibility='hidden';"

                + "var item = document.getElementById('air-footer');"
                + "item.style.display='none';"
                + "item.style.visibility='hidden';"

                + "}";


    }

    /**
     * Address of the page whose list items getData collects for request filtering.
     */
    private String mUrl = "http://adlist.example/URL/Shield_gg.html";

    /**
     * The Jsoup fetch blocks, so it runs on a new thread; the text of each li inside div.div_gd is
     * added to mStringList in page order.
     */
    private void getData(final String pUrl) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Document document = Jsoup.connect(pUrl).get();
                    Elements div = document.select("div.div_gd");
                    Log.e("div", "div: " + div);

                    Elements mLi = div.select("li");

                    for (int i = 0; i < mLi.size(); i++) {
                        Element element = mLi.get(i);
                        Log.e("mLi", "run: " + element);
                        mStringList.add(element.text());
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The message is sent even after an IOException, so the page still loads, filtered
                // only by whatever the list holds and by ADFilterTool.hasAd.
                Message message = mHandler.obtainMessage();
                message.what = MESSAGE_ID;
                mHandler.sendMessage(message);
            }
        }).start();

    }

    /**
     * Without a Looper argument this Handler binds to the thread that creates the fragment, which
     * is the main thread, so initwidget touches views there. A fragment that has left its activity
     * before the ad list arrived is not set up.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (MESSAGE_ID == msg.what && getActivity() != null) {
                initwidget(url);
            }
        }
    };

    /**
     * Only the default teardown runs here.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
