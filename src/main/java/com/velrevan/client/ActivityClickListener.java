/*
 * One click listener for two activities, selected by code. 0 focuses MuNativeActivity's input
 * proxy with the clicked view. Any other code casts self to UpdaterActivity and runs its retry
 * handler, so a mismatched pair throws ClassCastException on click.
 */
package com.velrevan.client;

import android.app.Activity;
import android.view.View;

public final class ActivityClickListener implements View.OnClickListener {
    public final int code;
    public final Activity self;

    public ActivityClickListener(Activity self, int code) {
        this.code = code;
        this.self = self;
    }

    @Override
    public final void onClick(View v) {
        switch (this.code) {
            case 0:
                MuNativeActivity.focusInputProxy((MuNativeActivity) this.self, v);
                return;
            default:
                UpdaterActivity.onRetryClicked((UpdaterActivity) this.self, v);
                return;
        }
    }
}
