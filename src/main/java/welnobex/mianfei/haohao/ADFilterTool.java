/*
 * Decides by substring matching whether a URL is an ad, using either a string-array resource or a
 * supplied list of keys. It can also answer a logo image request with an image bundled in the
 * assets.
 */
package welnobex.mianfei.haohao;

import android.content.Context;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ADFilterTool {
    /**
     * Returns true at the first resource entry found anywhere inside the URL. It returns false
     * when the URL contains none of the entries or the array is empty.
     */
    public static boolean hasAd(Context context, String url) {
        String[] adUrls = context.getResources().getStringArray(R.array.adBlockUrl);

        for (String adUrl : adUrls) {
            if (url.contains(adUrl)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isGg(List<String> gg, String url) {

        for (int i = 0; i < gg.size(); i++) {
            String adKey = gg.get(i);
            Log.e("img1.2345.com", "shouldIntercept: " + adKey + "<->");
            if (url.contains(adKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only URLs containing logo.png get a response, built from the bundled launcher image. Any
     * other URL, or a failed asset open, returns null.
     */
    public static WebResourceResponse modifyLogo(Context context, String url) {
        InputStream inputStream = null;
        WebResourceResponse webResourceResponse = null;
        if(url.contains("logo.png")){
            try {
                inputStream = context.getAssets().open("ic_launcher.png");
                webResourceResponse = new WebResourceResponse("image/png", "UTF-8", inputStream);
                Log.e("WebResourceResponse", "WebResourceResponse:555555 ");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return webResourceResponse;
    }
}
