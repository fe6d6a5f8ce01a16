/*
 * Registers the callback at default priority on the given dispatcher, so it receives back
 * gestures.
 */
package com.velrevan.client;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/** API 33. */
public abstract class BackCallbackHelper {
    public static void registerBackCallback(OnBackInvokedDispatcher target, OnBackInvokedCallback callback) {
        target.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
