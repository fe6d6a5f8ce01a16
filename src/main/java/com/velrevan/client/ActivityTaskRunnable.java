/*
 * One Runnable type serving two activities. The constructor used sets kind, and run() reads kind
 * to choose the target. With kind 0 it calls showKeyboardIfRequested with code and the
 * InputMethodManager. With kind 1 it calls UpdaterActivity.updateStatus with the message and
 * success value. The casts in run() depend on the constructor having paired self with the matching
 * arg.
 */
package com.velrevan.client;

import android.app.Activity;
import android.view.inputmethod.InputMethodManager;

public final class ActivityTaskRunnable implements Runnable {
    public final Activity self;
    public final int code;
    public final Object arg;
    public final int kind;

    public ActivityTaskRunnable(MuNativeActivity self, int code, InputMethodManager m) {
        this.kind = 0;
        this.self = self;
        this.code = code;
        this.arg = m;
    }

    public ActivityTaskRunnable(UpdaterActivity self, String msg, int success) {
        this.kind = 1;
        this.self = self;
        this.arg = msg;
        this.code = success;
    }

    @Override
    public final void run() {
        if (this.kind != 0) {
            UpdaterActivity.updateStatus((UpdaterActivity) this.self, (String) this.arg, this.code);
        } else {
            MuNativeActivity.showKeyboardIfRequested((MuNativeActivity) this.self, this.code, (InputMethodManager) this.arg);
        }
    }
}
