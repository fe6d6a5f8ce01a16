/*
 * Runs as a separate restart step. onCreate reads the old PID from the intent and kills that
 * process on a background thread, then polls /proc until it is gone. It then hops to the UI
 * thread, starts the launcher activity in a fresh cleared task, finishes and kills its own
 * process.
 */
package com.velrevan.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import java.io.File;

/*
 * Dừng tiến trình chính (PID trong EXTRA_MAIN_PID), chờ tối đa khoảng 3 giây cho
 * tiến trình đó biến mất, rồi mở lại ứng dụng trên một task mới.
 */
public class MuRestartActivity extends Activity {
    static final String EXTRA_MAIN_PID = "main_pid";

    static void relaunch(MuRestartActivity activity) {
        activity.restartApp();
    }

    private void restartApp() {
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(launch);
        }
        finish();
        // finish runs first. The self-kill then ends this process whether or not a launch intent
        // was found.
        Process.killProcess(Process.myPid());
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The value is -1 when the extra is absent. The mainPid > 0 check then skips the kill and
        // the wait and goes straight to the relaunch.
        final int mainPid = getIntent().getIntExtra(EXTRA_MAIN_PID, -1);
        new Thread(() -> {
            if (mainPid > 0) {
                Process.killProcess(mainPid);
                // The loop stops as soon as the /proc entry disappears, so a fast exit costs one
                // check. At most 30 sleeps of 100 ms bound the wait at about 3 s.
                for (int i = 0; i < 30 && new File("/proc/" + mainPid).exists(); i++) {
                    try { Thread.sleep(100); } catch (InterruptedException ignored) {}
                }
            }
            runOnUiThread(new DispatchRunnable(MuRestartActivity.this, 2));
        }).start();
    }
}
