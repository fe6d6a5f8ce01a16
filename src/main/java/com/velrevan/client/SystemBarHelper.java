/*
 * Window helpers for API 30+. One lets content lay out behind the system bars. The other makes
 * swiped-in bars appear only briefly over that content.
 */
package com.velrevan.client;

import android.view.Window;
import android.view.WindowInsetsController;

/** API 30: vẽ dưới thanh hệ thống và cho thanh hệ thống hiện tạm khi vuốt. */
public abstract class SystemBarHelper {
    public static void disableDecorFitSystemWindows(Window window) { window.setDecorFitsSystemWindows(false); }

    public static void setSwipeShowBars(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
