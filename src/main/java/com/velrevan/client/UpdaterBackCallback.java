/*
 * Handles a back gesture by calling UpdaterActivity.doNothing and nothing else.
 */
package com.velrevan.client;

import android.window.OnBackInvokedCallback;

public final class UpdaterBackCallback implements OnBackInvokedCallback {
    @Override
    public final void onBackInvoked() {
        UpdaterActivity.doNothing();
    }
}
