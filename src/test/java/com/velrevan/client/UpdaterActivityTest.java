/*
 * Robolectric tests for UpdaterActivity that run its real update flow against an UpdateServerStub
 * serving the temporary site folder on the port of R.string.update_url. Each test writes the
 * manifest and packs into site with put, putZip and manifest, then starts the activity. It waits
 * with LauncherStub.awaitMain for the launch, the retry button or the server panel, and checks
 * what landed in the app's files dir. RecordingSession stands in for Robolectric's install session
 * so the APK bytes can be compared. The last test checks the notice posted when the app's own
 * package is replaced.
 */
package com.velrevan.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.View;

import com.velrevan.stubs.LauncherStub;
import com.velrevan.stubs.UpdateServerStub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@RunWith(RobolectricTestRunner.class)
public class UpdaterActivityTest {
    /** Keeps what the app writes into an install session, which Robolectric's session drops. */
    @Implements(PackageInstaller.Session.class)
    public static class RecordingSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static, so bytes from every recorded session in the JVM gather here; the test reads it
         * after the flow has written the APK.
         */
        static final ByteArrayOutputStream written = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offset, long length) throws IOException {
            return new FilterOutputStream(super.openWrite(name, offset, length)) {
                // FilterOutputStream sends array writes through write(int) one byte at a time, so
                // overriding this one method records every byte.
                @Override
                public void write(int b) throws IOException {
                    written.write(b);
                    super.write(b);
                }
            };
        }
    }

    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private File site;
    private File files;

    @Before
    public void site() throws IOException {
        site = temp.newFolder();
        // The app's files dir under Robolectric, where packs.txt, server-root and the extracted
        // data are looked up.
        files = RuntimeEnvironment.getApplication().getFilesDir();
    }

    private UpdateServerStub serve() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // The stub listens on the port the app fetches from and serves the site folder, so the
        // app's own fetch code talks to it; closing it stops serving.
        return new UpdateServerStub(new URL(app.getString(R.string.update_url)).getPort(), site);
    }

    private void put(String name, byte[] data) throws IOException {
        Files.write(new File(site, name).toPath(), data);
    }

    private void putZip(String name, String entry, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        put(name, bytes.toByteArray());
    }

    private void manifest(String json) throws IOException {
        // Single quotes keep the JSON readable inside Java strings and become double quotes before
        // writing, so no value may contain an apostrophe.
        put("manifest.json", json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    private static String launched(UpdaterActivity activity) throws InterruptedException {
        // announceAndLaunch finishes the activity, so isFinishing marks the end of a successful
        // flow; 20 is the limit passed to awaitMain.
        assertTrue(LauncherStub.awaitMain(activity::isFinishing, 20));
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static List<String> lines(File file) throws IOException {
        return Files.readAllLines(file.toPath());
    }

    @Test
    public void packsInstallInOrderOnceThenTheGameStarts() throws Exception {
        putZip("a.zip", "Data/x.txt", "một");
        putZip("b.zip", "Data/x.txt", "hai");
        put("banner.png", Files.readAllBytes(new File("stubs/update-sample/banner.png").toPath()));
        // b.zip is listed first with order 2 and a.zip second with order 1, so a installs before
        // b.
        manifest("{'banner':'banner.png','packs':[{'file':'b.zip','order':2},{'file':'a.zip','order':1}]}");
        try (UpdateServerStub server = serve()) {
            UpdaterActivity activity = Robolectric.buildActivity(UpdaterActivity.class).setup().get();
            assertEquals(MuNativeActivity.class.getName(), launched(activity));
            assertNotNull(activity.banner.getDrawable());
            assertEquals(Arrays.asList("a.zip", "b.zip"), lines(new File(files, "packs.txt")));
            // Both packs write Data/x.txt; b installs last, so its "hai" remains.
            assertEquals(Arrays.asList("hai"), lines(new File(files, "Data/x.txt")));

            // With both zips gone the second run still launches, because packs.txt lists them and
            // the flow skips them.
            new File(site, "a.zip").delete();
            new File(site, "b.zip").delete();
            activity = Robolectric.buildActivity(UpdaterActivity.class).setup().get();
            assertEquals(MuNativeActivity.class.getName(), launched(activity));
        }
    }

    @Test
    public void failuresShowRetryWhichRunsTheFlowAgain() throws Exception {
        putZip("a.zip", "Data/a.txt", "a");
        put("b.zip", "no zip".getBytes(StandardCharsets.UTF_8));
        manifest("{'packs':[{'file':'a.zip','order':1},{'file':'b.zip','order':2}]}");
        // No stub is serving yet, so the manifest request fails and the retry button appears.
        UpdaterActivity activity = Robolectric.buildActivity(UpdaterActivity.class).setup().get();
        assertTrue(LauncherStub.awaitMain(() -> activity.retry.getVisibility() == View.VISIBLE, 20));
        assertTrue(activity.status.getText().toString().startsWith("Cập nhật thất bại"));
        try (UpdateServerStub server = serve()) {
            activity.retry.performClick();
            assertEquals(View.GONE, activity.retry.getVisibility());
            // This time a.zip installs and b.zip, which is not a zip, fails in unzip, so packs.txt
            // keeps only a.zip.
            assertTrue(LauncherStub.awaitMain(() -> activity.retry.getVisibility() == View.VISIBLE, 20));
            assertEquals(Arrays.asList("a.zip"), lines(new File(files, "packs.txt")));

            putZip("b.zip", "Data/b.txt", "b");
            // b.zip is now a real zip, so this retry reaches the game.
            activity.retry.performClick();
            assertEquals(MuNativeActivity.class.getName(), launched(activity));
            assertTrue(new File(files, "Data/b.txt").exists());
        }
    }

    @Test
    public void theChosenServerKeepsItsDataInItsOwnFolder() throws Exception {
        putZip("a.zip", "Data/x.txt", "s2");
        // The pack has no order, so it gets its index 0.
        manifest("{'servers':[{'id':'1','name':'Máy chủ 1','suffix':''},"
                + "{'id':'2','name':'Máy chủ 2','suffix':'s2'}],'packs':[{'file':'a.zip'}]}");
        try (UpdateServerStub server = serve()) {
            for (int run = 0; run < 2; run++) {
                UpdaterActivity activity = Robolectric.buildActivity(UpdaterActivity.class).setup().get();
                assertTrue(LauncherStub.awaitMain(() -> activity.panel.getVisibility() == View.VISIBLE, 20));
                // Title, two rows, "Vào game"; the second run finds the second row chosen already.
                if (run == 0) {
                    activity.panel.getChildAt(2).performClick();
                }
                activity.panel.getChildAt(3).performClick();
                assertEquals(MuNativeActivity.class.getName(), launched(activity));
                // The choice persists, so the second run finds s2 again and skips the pack already
                // listed in s2's packs.txt.
                assertEquals("s2", ServerChoice.suffix(activity));
            }
        }
        File root = new File(files, "s2");
        // server-root holds the chosen root first and the files dir second.
        assertEquals(Arrays.asList(root.getAbsolutePath(), files.getAbsolutePath()), lines(new File(files, "server-root")));
        assertEquals(Arrays.asList("s2"), lines(new File(root, "Data/x.txt")));
        // Nothing was extracted into the default root.
        assertFalse(new File(files, "Data/x.txt").exists());
    }

    @Test
    @Config(shadows = RecordingSession.class)
    public void aNewerVersionIsInstalledThroughASession() throws Exception {
        byte[] apk = "APK mới".getBytes(StandardCharsets.UTF_8);
        put("client.apk", apk);
        // versionCode 2 is above the installed code, so the APK path runs; missing.zip is never
        // requested because the flow stops after the APK.
        manifest("{'versionCode':2,'apk':'client.apk','packs':[{'file':'missing.zip'}]}");
        Intent[] status = new Intent[1];
        try (UpdateServerStub server = serve()) {
            ActivityController<UpdaterActivity> controller = Robolectric.buildActivity(UpdaterActivity.class).setup();
            // Robolectric starts the committed session's status intent, which targets
            // UpdaterActivity; that is the first activity start the test sees.
            assertTrue(LauncherStub.awaitMain(
                    () -> (status[0] = shadowOf(controller.get()).getNextStartedActivity()) != null, 20));
            assertArrayEquals(apk, RecordingSession.written.toByteArray());
            assertEquals(UpdaterActivity.class.getName(), status[0].getComponent().getClassName());

            Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
            // Replays that intent as if the installer asked for user action, carrying a
            // confirmation intent.
            controller.newIntent(new Intent(status[0])
                    .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                    .putExtra(Intent.EXTRA_INTENT, confirm));
            assertEquals(confirm.getAction(), shadowOf(controller.get()).getNextStartedActivity().getAction());
            // Waiting for the user's confirmation leaves the updater open.
            assertFalse(controller.get().isFinishing());
        }
    }

    @Test
    public void packageReplacedPostsTheUpdateNotice() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The app's own package being added is not a replacement, so no notice is posted.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED).setPackage(app.getPackageName()));
        // Idling the main looper delivers the broadcast to its receiver before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Notification notice = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("mu_update", notice.getChannelId());
        assertTrue(shadowOf(notice).getContentText().toString().contains("1.0"));
        assertEquals(UpdaterActivity.class.getName(),
                shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
