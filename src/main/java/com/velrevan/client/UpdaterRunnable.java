/*
 * Defers one of two UpdaterActivity steps: a non-zero code runs runUpdateFlow, zero runs
 * announceAndLaunch.
 */
package com.velrevan.client;

public final class UpdaterRunnable implements Runnable {
    public final UpdaterActivity self;
    public final int code;

    public UpdaterRunnable(UpdaterActivity self, int code) {
        this.code = code;
        this.self = self;
    }

    @Override
    public final void run() {
        if (this.code != 0) {
            UpdaterActivity.runUpdateFlow(this.self);
        } else {
            UpdaterActivity.announceAndLaunch(this.self);
        }
    }
}
