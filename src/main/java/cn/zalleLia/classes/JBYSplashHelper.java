/*
 * Overlays the luancher layout, centred, on an Activity's content during startup and removes it
 * later, with both steps on the UI thread. The view lives in a static field, so a second show adds
 * nothing, and hiding clears the field so a later show inflates it again.
 */
package cn.zalleLia.classes;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baiyikeji.louxia.ppby.R;

/**
 * Splash
 */

public class JBYSplashHelper {

    private static JBYSplashHelper instance = null;
    private static View launcherView = null;

    public static JBYSplashHelper getInstance() {
        if (instance == null) {
            instance = new JBYSplashHelper();
        }
        return instance;
    }

    private JBYSplashHelper() {
    }

    public void showLauncher(Activity activity) {
        final Activity gameActivity = activity;
        gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The check runs inside the UI runnable, so several shows queued before the first
                // one runs still add only one view.
                if (launcherView == null) {
                    launcherView = LayoutInflater.from(gameActivity)
                            .inflate(R.layout.luancher, null);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.CENTER;
                    gameActivity.addContentView(launcherView, params);
                }
            }
        });
    }

    public void hideLauncher(Activity activity) {
        final Activity gameActivity = activity;
        // Skips posting when nothing is shown. The runnable checks again because an earlier queued
        // hide may already have removed the view.
        if ((gameActivity != null) & (launcherView != null)) {
            gameActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (launcherView != null) {
                        ((ViewGroup) launcherView.getParent()).removeView(launcherView);
                        launcherView = null;
                    }
                }
            });
        }
    }
}
