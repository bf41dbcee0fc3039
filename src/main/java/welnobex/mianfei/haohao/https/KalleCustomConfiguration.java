/*
 * Each call runs one blocking Jsoup fetch on a new thread, then posts one callback to the main
 * looper. The callback is success with the body, or failure with the IOException.
 */
package welnobex.mianfei.haohao.https;

import android.os.Handler;
import android.os.Looper;

import org.jsoup.Jsoup;

import java.io.IOException;

/**
 * Fetches a URL off the main thread and hands the body, or the failure, to the callback on the
 * main thread.
 */
public class KalleCustomConfiguration {

    public interface ObjectCallback {
        void onSuccess(String body);

        void onFailure(IOException e);
    }

    public static void getKalle(final String url, final ObjectCallback callback) {
        // The Handler is bound to the main looper up front, so the callbacks run on the main
        // thread whichever thread calls getKalle.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // ignoreContentType lets non-HTML bodies, such as plain text, come back
                    // instead of being rejected.
                    final String body = Jsoup.connect(url).ignoreContentType(true).execute().body();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(body);
                        }
                    });
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e);
                        }
                    });
                }
            }
        }).start();
    }
}
