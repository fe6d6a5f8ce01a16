/*
 * Static helpers that set the cutout layout mode on the given LayoutParams. The change takes
 * effect only once the caller applies those params to the window.
 */
package com.velrevan.client;

import android.view.WindowManager;

/**
 * Đặt chế độ vẽ của cửa sổ quanh vùng tai thỏ (display cutout).
 */
public abstract class DisplayCutoutHelper {
    /** API 28. */
    public static void shortEdgesCutout(WindowManager.LayoutParams attributes) {
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams attributes, int displayMode) {
        attributes.layoutInDisplayCutoutMode = displayMode;
    }
}
