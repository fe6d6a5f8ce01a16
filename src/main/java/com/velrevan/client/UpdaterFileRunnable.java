/*
 * Defers an install for UpdaterActivity. A non-zero code runs installViaSession and zero runs
 * installApkFile, both with the file captured at construction.
 */
package com.velrevan.client;

import java.io.File;

public final class UpdaterFileRunnable implements Runnable {
    public final UpdaterActivity self;
    public final File file;
    public final int code;

    public UpdaterFileRunnable(UpdaterActivity self, File file, int code) {
        this.code = code;
        this.self = self;
        this.file = file;
    }

    @Override
    public final void run() {
        if (this.code != 0) {
            UpdaterActivity.installViaSession(this.self, this.file);
        } else {
            UpdaterActivity.installApkFile(this.self, this.file);
        }
    }
}
