/*
 * Opens a fixed page in a full-screen WebView laid out by activity_ai.
 */
package welnobex.mianfei.haohao.fragment;

import welnobex.mianfei.haohao.R;

import android.app.Activity;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AiActivity extends Activity {
    private WebView mWebView;

    /**
     * This overload only forwards to super and does no setup; the layout and WebView are set up
     * only in the one-argument onCreate below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai);
        mWebView = findViewById(R.id.web_view);
        // A plain WebViewClient keeps links that are followed inside this WebView instead of
        // handing them to another app.
        mWebView.setWebViewClient(new WebViewClient() );
        mWebView.loadUrl("http://www.soku.com/m/y/video?q=%E5%B9%BF%E5%9C%BA%E8%88%9E");
    }


}
