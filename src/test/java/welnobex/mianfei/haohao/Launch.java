/*
 * Asserts nothing and only prints. When no activity property is given, it starts MainActivity. The
 * recursive print walks the whole decor view tree, so WebViews nested anywhere in the layout are
 * reported.
 */
package welnobex.mianfei.haohao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts one activity in Robolectric and prints its title and the URL each WebView on screen
 * loaded: mvn -q test -Dtest=Launch -Dactivity=welnobex.mianfei.haohao.fragment.AiActivity
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        String name = System.getProperty("activity", MainActivity.class.getName());
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
        // Twenty rounds of idling plus a 100 ms sleep give background fetches about two seconds to
        // post their results before anything is printed.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println(name + ": title " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // isShown is false when the view or any ancestor is hidden, so hidden WebViews are left
        // out.
        if (view instanceof WebView && view.isShown()) {
            System.out.println("WebView " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        // Recurses into every child, depth first, so output follows the layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
