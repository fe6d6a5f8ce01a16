/*
 * Packs five MuNativeActivity actions into one Runnable, chosen by the code given at construction.
 * Codes 0 to 3 request the microphone permission, request the storage permission, hide the
 * keyboard and launch the restart activity. Any other code enters immersive mode.
 */
package com.velrevan.client;

public final class NativeActivityRunnable implements Runnable {
    public final int code;
    public final MuNativeActivity self;

    public NativeActivityRunnable(MuNativeActivity self, int code) {
        this.code = code;
        this.self = self;
    }

    @Override
    public final void run() {
        switch (this.code) {
            case 0:
                MuNativeActivity.requestMicrophonePermission(this.self);
                return;
            case 1:
                MuNativeActivity.requestStoragePermission(this.self);
                return;
            case 2:
                MuNativeActivity.performHideKeyboard(this.self);
                return;
            case 3:
                MuNativeActivity.launchRestartActivity(this.self);
                return;
            default:
                MuNativeActivity.enterImmersiveMode(this.self);
                return;
        }
    }
}
