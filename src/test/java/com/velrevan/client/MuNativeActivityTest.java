/*
 * Robolectric tests for MuNativeActivity covering the text-entry proxy, hardware keys, the restart
 * hand-off through MuRestartActivity to UpdaterActivity, downloads into the files dir, saving a
 * framed PNG to the gallery, the battery reading and the per-server saved-login lists. Each test
 * gets a fresh activity from start(), which also resets MuonlineLibraryStub. That way a test sees
 * only the calls it caused, checked as ordered strings such as "height:300" or "text:abê".
 * Downloads go to an UpdateServerStub on a local port, and waits for the main thread use
 * LauncherStub.awaitMain.
 */
package com.velrevan.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.velrevan.stubs.LauncherStub;
import com.velrevan.stubs.MuonlineLibraryStub;
import com.velrevan.stubs.UpdateServerStub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MuNativeActivityTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private MuNativeActivity activity;

    @Before
    public void start() {
        // setup() runs the full create, start and resume, so clearing the stub's calls afterwards
        // drops whatever startup sent. handlesKeys starts false in every test.
        activity = Robolectric.buildActivity(MuNativeActivity.class).setup().get();
        MuonlineLibraryStub.calls.clear();
        MuonlineLibraryStub.handlesKeys = false;
    }

    private EditText openKeyboard(String text, boolean password, int maxLength) {
        // showKeyboard adds its EditText proxy as the decor view's last child, which is how this
        // helper finds it.
        activity.showKeyboard(text, password, maxLength);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        EditText proxy = (EditText) decor.getChildAt(decor.getChildCount() - 1);
        // Fakes the IME appearing with a 300 px bottom inset, which is why every keyboard trace
        // starts with "height:300".
        proxy.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300))
                .setVisible(WindowInsets.Type.ime(), true).build());
        return proxy;
    }

    @Test
    public void keyboardSendsUserEditsNormalizedAndCappedThenCloses() {
        // Password mode with a cap of 4 characters, starting from "ab".
        EditText proxy = openKeyboard("ab", true, 4);
        assertEquals("ab", proxy.getText().toString());
        // The appended text is "e", a combining circumflex, then "xyz". With the cap of 4 only
        // "ab", "e" and the mark fit, so the mirror shows four bullets while the text sent on Done
        // is the composed "abê" of three characters.
        proxy.append("e\u0302xyz");
        TextView mirror = (TextView) shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView();
        assertEquals("••••", mirror.getText().toString());
        proxy.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Done sends the text, then the height drops to 0 and the close is reported, in that
        // order.
        assertEquals(Arrays.asList("height:300", "text:abê", "height:0", "closed"), MuonlineLibraryStub.calls);

        MuonlineLibraryStub.calls.clear();
        proxy = openKeyboard("", false, 8);
        // Back before the IME closes the keyboard without any text call, so the edit is dropped.
        proxy.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(Arrays.asList("height:300", "height:0", "closed"), MuonlineLibraryStub.calls);
    }

    @Test
    public void hardwareKeysGoToTheGameUnlessTyping() {
        MuonlineLibraryStub.handlesKeys = true;
        // KEYCODE_A is 29. Down and up are reported with true and false, and both are consumed
        // while handlesKeys is true.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        assertEquals(Arrays.asList("key:29:true", "key:29:false"), MuonlineLibraryStub.calls);

        openKeyboard("", false, 8);
        MuonlineLibraryStub.calls.clear();
        // With the keyboard open, the same kind of key reaches the game as typed text instead of a
        // key code.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));
        assertEquals(Arrays.asList("text:b"), MuonlineLibraryStub.calls);
    }

    @Test
    public void restartRelaunchesTheAppInANewTask() throws Exception {
        activity.restartGame();
        // Restart passes the old process id to MuRestartActivity in "main_pid", and the game
        // activity finishes.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MuRestartActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.hasExtra("main_pid"));
        assertTrue(activity.isFinishing());

        MuRestartActivity step = Robolectric.buildActivity(MuRestartActivity.class, restart).create().get();
        // MuRestartActivity finishes on its own and starts the updater; awaitMain polls the
        // condition with 10 as its limit.
        assertTrue(LauncherStub.awaitMain(step::isFinishing, 10));
        Intent launch = shadowOf(step).getNextStartedActivity();
        assertEquals(UpdaterActivity.class.getName(), launch.getComponent().getClassName());
        // Masking with both flags checks that each one is set, whatever other flags the intent
        // carries.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                launch.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Test
    public void downloadWritesTheTargetAndKeepsItOnAnError() throws Exception {
        File folder = temp.newFolder();
        byte[] body = "gói".getBytes("UTF-8");
        Files.write(new File(folder, "file.bin").toPath(), body);
        File target = new File(activity.getFilesDir(), "a/b/file.bin");
        try (UpdateServerStub server = new UpdateServerStub(18080, folder)) {
            // The folders a/b do not exist beforehand, so the download has to create them.
            assertTrue(activity.downloadUrlToFile("http://127.0.0.1:18080/file.bin", target.getPath()));
            assertArrayEquals(body, Files.readAllBytes(target.toPath()));
            // A 404 returns false, leaves the earlier file untouched and leaves no ".part" file
            // behind.
            assertFalse(activity.downloadUrlToFile("http://127.0.0.1:18080/missing.bin", target.getPath()));
        }
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        assertFalse(new File(target.getPath() + ".part").exists());
    }

    @Test
    public void galleryGetsAFramedPng() throws Exception {
        File image = temp.newFile("qr.png");
        Bitmap qr = Bitmap.createBitmap(240, 120, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(image)) {
            qr.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The saved image's bytes are captured through the stream registered for the inserted
        // row's URI.
        shadowOf(activity.getContentResolver()).setNextDatabaseIdForInserts(0);
        shadowOf(activity.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), saved);

        assertTrue(activity.saveImageToGallery(image.getPath()));
        ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertTrue(values.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches("QR_Nap_\\d+\\.png"));
        assertEquals("Pictures/CuuThienNam", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        Bitmap framed = BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size());
        // The frame adds 40 px to each dimension, so 240×120 becomes 280×160.
        assertEquals(240 + 40, framed.getWidth());
        assertEquals(120 + 40, framed.getHeight());
    }

    @Test
    public void batteryGivesPercentPlusChargingFlag() {
        // -1 means no battery broadcast has been received yet.
        assertEquals(-1, activity.getBatteryStatus());
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 37)
                .putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        activity.sendStickyBroadcast(battery);
        // The percent is level over scale: 37 of 50 gives 74.
        assertEquals(74, activity.getBatteryStatus());
        activity.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));
        // A full battery adds 1000 as the charging flag, so 74 becomes 1074.
        assertEquals(1074, activity.getBatteryStatus());
    }

    @Test
    public void savedLoginsAreNewestFirstUniqueCappedAndEncrypted() {
        // 22 saves keep the newest 20, user21 down to user2. "USER20" then replaces user20 even
        // though the case differs, and goes first. That leaves user21 at index 1 and user2 at 19
        // with the count still 20.
        for (int i = 0; i < 22; i++) {
            activity.saveLoginCredentials(true, "user" + i, "pass" + i);
        }
        activity.saveLoginCredentials(true, "USER20", "mật khẩu");
        assertEquals(20, activity.getSavedLoginCount());
        assertEquals("USER20", activity.getSavedLoginAccount());
        assertEquals("mật khẩu", activity.getSavedLoginPassword());
        assertEquals("user21", activity.getSavedLoginAccountAt(1));
        assertEquals("user2", activity.getSavedLoginAccountAt(19));

        activity.deleteSavedLoginAt(0);
        assertEquals("user21", activity.getSavedLoginAccount());
        assertEquals("pass21", activity.getSavedLoginPasswordAt(0));
        assertEquals(19, activity.getSavedLoginCount());
        // Turning saving off clears the enabled flag but keeps the 19 stored entries.
        activity.saveLoginCredentials(false, "", "");
        assertFalse(activity.isSavedLoginEnabled());
        assertEquals(19, activity.getSavedLoginCount());

        String stored = activity.getSharedPreferences("mu_saved_login", Context.MODE_PRIVATE).getString("entries", "");
        // The stored list starts with "enc1:", and the plain password does not appear in it.
        assertTrue(stored.startsWith("enc1:"));
        assertFalse(stored.contains("pass21"));
    }

    @Test
    public void olderStoresAreMigratedAndEachServerKeepsItsOwnList() throws Exception {
        // The old single-account keys are read, and the password is rewritten in encrypted form on
        // that first access.
        activity.getSharedPreferences("mu_saved_login", Context.MODE_PRIVATE).edit()
                .putString("account", "cu").putString("password", "matkhau").apply();
        assertEquals("matkhau", activity.getSavedLoginPassword());
        String migrated = activity.getSharedPreferences("mu_saved_login", Context.MODE_PRIVATE).getString("password", "");
        assertTrue(migrated.startsWith("enc1:"));

        // After choosing server 2 with suffix s2, the saved logins come from mu_saved_login_s2, so
        // the default server's list is not shown.
        ServerChoice.select(activity, "2", "s2", activity.getFilesDir().getPath(), new File(activity.getFilesDir(), "s2"));
        // Plain JSON written into that store is accepted and then stored again encrypted.
        activity.getSharedPreferences("mu_saved_login_s2", Context.MODE_PRIVATE).edit()
                .putString("entries", "[{\"account\":\"moi\",\"password\":\"p\"}]").apply();
        assertEquals("moi", activity.getSavedLoginAccount());
        assertEquals(1, activity.getSavedLoginCount());
        assertTrue(activity.getSharedPreferences("mu_saved_login_s2", Context.MODE_PRIVATE)
                .getString("entries", "").startsWith("enc1:"));
    }
}
