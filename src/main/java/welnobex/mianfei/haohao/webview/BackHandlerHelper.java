/*
 * Offers a back press to the FragmentBackHandlers among a manager's fragments and stops at the
 * first that returns true. A true result tells the caller to skip its default back.
 */
package welnobex.mianfei.haohao.webview;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Offers the back press to the resumed fragments that are FragmentBackHandlers.
 */
public class BackHandlerHelper {

    public static boolean handleBackPress(Fragment fragment) {
        return handleBackPress(fragment.getChildFragmentManager());
    }

    public static boolean handleBackPress(FragmentActivity activity) {
        return handleBackPress(activity.getSupportFragmentManager());
    }

    private static boolean handleBackPress(FragmentManager fragmentManager) {
        for (Fragment child : fragmentManager.getFragments()) {
            // The isResumed check means a paused or off-screen page never gets the press.
            if (child instanceof FragmentBackHandler && child.isResumed()
                    && ((FragmentBackHandler) child).onBackPressed()) {
                return true;
            }
        }
        return false;
    }
}
