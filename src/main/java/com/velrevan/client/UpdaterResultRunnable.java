/*
 * Delivers a result to UpdaterActivity. A non-zero code casts res to String and calls showFailure.
 * Zero casts it to Bitmap and calls showBitmap.
 */
package com.velrevan.client;

import android.graphics.Bitmap;

public final class UpdaterResultRunnable implements Runnable {
    public final UpdaterActivity self;
    public final Object res;
    public final int code;

    public UpdaterResultRunnable(UpdaterActivity self, Object res, int code) {
        this.code = code;
        this.self = self;
        this.res = res;
    }

    @Override
    public final void run() {
        if (this.code != 0) {
            UpdaterActivity.showFailure(this.self, (String) this.res);
        } else {
            UpdaterActivity.showBitmap(this.self, (Bitmap) this.res);
        }
    }
}
