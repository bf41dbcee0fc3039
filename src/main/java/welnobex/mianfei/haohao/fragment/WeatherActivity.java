/*
 * Shows eight ContentFragment pages in a ViewPager built in code, and lets those pages switch the
 * window's full-screen flag and take the back press before the activity does. Pages are made on
 * demand from their position, passed as text. Only the visible page is resumed, which matters
 * because BackHandlerHelper offers the back press only to resumed fragments.
 */
package welnobex.mianfei.haohao.fragment;

import welnobex.mianfei.haohao.FullScreen;
import welnobex.mianfei.haohao.FullScreenUtil;
import welnobex.mianfei.haohao.webview.BackHandlerHelper;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Shows the eight weather pages of ContentFragment in a ViewPager.
 */
public class WeatherActivity extends FragmentActivity implements FullScreen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FullScreenUtil.setFullScreen(this);
        ViewPager pager = new ViewPager(this);
        // FragmentPagerAdapter places and tags its fragments by the container's id, and a view
        // built in code has none, so one is generated here.
        pager.setId(View.generateViewId());
        // This behaviour keeps off-screen pages at STARTED, so only the page on screen is resumed
        // and can take the back press.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                // Page 3 is created with "3". The tests find pages by this value.
                return ContentFragment.newInstance(String.valueOf(position));
            }

            @Override
            public int getCount() {
                return 8;
            }
        });
        setContentView(pager);
    }

    @Override
    public void setFullScreen(boolean isFullScreen) {
        if (isFullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onBackPressed() {
        // When a resumed page handles the press, the default back, which finishes the activity, is
        // skipped.
        if (!BackHandlerHelper.handleBackPress(this)) {
            super.onBackPressed();
        }
    }
}
