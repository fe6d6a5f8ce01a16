/*
 * Stand-in for the phone's home screen, run by the README's start command under Robolectric. It
 * serves stubs/update-sample with the update-server stand-in on update_url's port, starts the
 * app's launcher activity as a tap on its icon does, and starts each activity that the app hands
 * on to, printing the app's log on the console. It stops once an activity stays up.
 */
package com.velrevan.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.velrevan.client.R;

import java.io.File;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LauncherStub {
    /** Runs the main looper until the condition holds; false when seconds pass first. */
    public static boolean awaitMain(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return true;
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        int port = new URL(app.getString(R.string.update_url)).getPort();
        try (UpdateServerStub server = new UpdateServerStub(port, new File("stubs/update-sample"))) {
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            while (intent != null) {
                System.out.println("Launcher: starting " + intent.getComponent().getClassName());
                Activity activity = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                        .setup().get();
                boolean handedOn = awaitMain(activity::isFinishing, 10);
                intent = handedOn ? shadowOf(activity).getNextStartedActivity() : null;
            }
            System.out.println("Launcher: the app is up");
        }
    }
}
