/*
 * The launcher. A worker thread reads the update manifest at R.string.update_url, shows the
 * server's banner, installs a newer APK when self-update is on, lets the player pick a server when
 * the manifest lists two or more, and fetches each data pack not yet installed into that server's
 * data root, in pack order. Every file the manifest names is resolved against its URL. Results
 * come back to the UI thread through the Runnable classes; any failure shows the retry button,
 * which runs the whole flow again. When all is done it starts MuNativeActivity and finishes.
 */
package com.velrevan.client;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdaterActivity extends Activity {
    /**
     * Log tag shared by the status log lines, the update failure and the install failure.
     */
    private static final String TAG = "MuUpdater";
    /**
     * Lists the packs installed in a data root, one a line, in install order.
     */
    private static final String PACKS_FILE = "packs.txt";
    /**
     * The PackageInstaller session's status comes back to this activity with this action.
     */
    private static final String ACTION_INSTALL_STATUS = "com.velrevan.client.INSTALL_STATUS";

    /** Một gói dữ liệu trong manifest; gói có order nhỏ hơn được cài trước. */
    static final class Pack {
        /**
         * Resolved against the manifest URL for the download and also kept as the exact line in
         * packs.txt, so renaming a pack on the server makes it download again.
         */
        final String file;
        /**
         * Taken from the entry's "order", or from its index in the "packs" array when that key is
         * missing; for example, the third entry without "order" gets 2.
         */
        final int order;

        Pack(String file, int order) {
            this.file = file;
            this.order = order;
        }
    }

    /**
     * Package-private because the tests read these views directly. All four are created in
     * onCreate, and runUpdateFlow reaches them only through runOnUiThread.
     */
    TextView status;
    ImageView banner;
    Button retry;
    LinearLayout panel;
    /**
     * The server rows on the panel and the index of the chosen one.
     */
    private final List<TextView> serverRows = new ArrayList<>();
    /**
     * Written by chooseRow and read by the "Vào game" listener to pick which JSON object goes to
     * chosenServer; both run on the UI thread.
     */
    private int chosenRow;
    /**
     * The flow thread waits here for the server that "Vào game" hands on.
     */
    private final BlockingQueue<JSONObject> chosenServer = new LinkedBlockingQueue<>();

    /**
     * Integer.compare is used instead of subtracting the two orders, so extreme values cannot
     * overflow: Integer.MIN_VALUE minus 1 would wrap to a positive number and sort the wrong way.
     */
    static int comparePacksByOrder(Pack first, Pack second) {
        return Integer.compare(first.order, second.order);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Changes made to these params reach the window only when they are passed back through
            // setAttributes.
            WindowManager.LayoutParams params = getWindow().getAttributes();
            DisplayCutoutHelper.shortEdgesCutout(params);
            getWindow().setAttributes(params);
        }
        // Back does nothing while the update runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            BackCallbackHelper.registerBackCallback(getOnBackInvokedDispatcher(), new UpdaterBackCallback());
        }
        // The layout is built in code: banner, status text, retry button and server panel are
        // stacked as children in that order.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundResource(R.drawable.update_bg);
        banner = new ImageView(this);
        root.addView(banner);
        status = new TextView(this);
        status.setGravity(Gravity.CENTER);
        root.addView(status);
        retry = new Button(this);
        retry.setText("Thử lại");
        // Stays hidden until showFailure reveals it; onRetryClicked hides it again.
        retry.setVisibility(View.GONE);
        retry.setOnClickListener(new ActivityClickListener(this, 1));
        root.addView(retry);
        panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundResource(R.drawable.sv_panel);
        // Stays hidden unless the manifest lists two or more servers; showServers fills and shows
        // it.
        panel.setVisibility(View.GONE);
        root.addView(panel);
        setContentView(root);
        // The flow must stay off the UI thread because runUpdateFlow does blocking network reads
        // and waits on chosenServer.take().
        new Thread(new UpdaterRunnable(this, 1)).start();
    }

    /**
     * Brings back the install session's status: the installer's confirmation screen is started
     * when it asks for the user's action, and a failure shows with the retry button.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the status intent that installViaSession's PendingIntent brings back is handled;
        // any other new intent is ignored.
        if (!ACTION_INSTALL_STATUS.equals(intent.getAction())) {
            return;
        }
        // An intent without EXTRA_STATUS is read as success, and success changes nothing on screen
        // here.
        int result = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
        if (result == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            startActivity(intent.getParcelableExtra(Intent.EXTRA_INTENT));
        } else if (result != PackageInstaller.STATUS_SUCCESS) {
            showFailure(this, "Cài đặt thất bại: "
                    + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        }
    }

    static void doNothing() {}

    /**
     * Runs off the UI thread. Each step shows its status first; the first failure ends the flow
     * in showFailure.
     */
    static void runUpdateFlow(UpdaterActivity self) {
        try {
            self.postStatus("Đang kiểm tra cập nhật...");
            // Every later URL is resolved against this base with new URL(base, name). A manifest
            // at /up/manifest.json that names "a.zip" loads /up/a.zip from the same host, while an
            // absolute URL replaces the base entirely.
            URL base = new URL(self.getString(R.string.update_url));
            // Malformed JSON throws JSONException, which the catch at the end turns into the
            // failure message like any other error.
            JSONObject manifest = new JSONObject(new String(fetch(base), StandardCharsets.UTF_8));

            String bannerFile = manifest.optString("banner", "");
            // A missing or empty "banner" skips the download, but a banner that fails to download
            // ends the whole flow, because fetch throws.
            if (!bannerFile.isEmpty()) {
                self.postStatus("Đang tải ảnh máy chủ...");
                byte[] image = fetch(new URL(base, bannerFile));
                self.runOnUiThread(new UpdaterResultRunnable(self,
                        BitmapFactory.decodeByteArray(image, 0, image.length), 0));
            }

            // Worked case: installed versionCode 1 and manifest versionCode 2 downloads the APK. A
            // manifest without "versionCode" gives 0, which is never above a positive installed
            // code. With R.bool.self_update false the step is skipped whatever the manifest says.
            int installed = self.getPackageManager().getPackageInfo(self.getPackageName(), 0).versionCode;
            if (self.getResources().getBoolean(R.bool.self_update)
                    && manifest.optInt("versionCode", 0) > installed) {
                self.postStatus("Đang tải bản cập nhật ứng dụng...");
                // Below API 24 the installer opens the file itself, so it goes to shared storage.
                File dir = self.getExternalCacheDir();
                // getExternalCacheDir returns null when shared storage is unavailable, so the
                // internal cache dir is the fallback.
                File apk = new File(dir != null ? dir : self.getCacheDir(), "update.apk");
                try (OutputStream out = new FileOutputStream(apk)) {
                    // getString("apk") throws when the key is absent, so a newer versionCode
                    // without an APK name ends in the failure message.
                    fetch(new URL(base, manifest.getString("apk")), out);
                }
                self.runOnUiThread(new UpdaterFileRunnable(self, apk,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? 1 : 0));
                // The flow ends once the APK is handed over. No server choice and no pack download
                // happen in this run, so a pack the server lacks cannot fail it.
                return;
            }

            JSONArray servers = manifest.optJSONArray("servers");
            // With zero or one server entry no panel appears, and the data root comes from
            // whatever choice ServerChoice already holds.
            if (servers != null && servers.length() >= 2) {
                self.postStatus("Chọn máy chủ");
                self.runOnUiThread(() -> showServers(self, servers));
                // Blocks this worker thread until the "Vào game" listener in showServers offers
                // the selected server object.
                JSONObject server = self.chosenServer.take();
                // A server without "suffix" gets "", which dataRoot maps to the files dir itself.
                String suffix = server.optString("suffix", "");
                ServerChoice.select(self, server.optString("id", ""), suffix,
                        self.getFilesDir().getAbsolutePath(), dataRoot(self, suffix));
            }

            // The root is read back from ServerChoice rather than from the local server, so the
            // single-server case and the chosen case take one path. For example, suffix "s2" gives
            // files/s2.
            File root = dataRoot(self, ServerChoice.suffix(self));
            // The result of mkdirs is not checked; if the folder cannot be made, the first write
            // into it throws and the flow fails.
            root.mkdirs();
            Path listFile = new File(root, PACKS_FILE).toPath();
            // The LinkedHashSet drops duplicate lines and keeps insertion order, so the file
            // written back lists packs in install order.
            LinkedHashSet<String> installedPacks = new LinkedHashSet<>();
            if (listFile.toFile().exists()) {
                installedPacks.addAll(CompatHelper.readLines(listFile));
            }
            List<Pack> packs = new ArrayList<>();
            JSONArray items = manifest.optJSONArray("packs");
            // A manifest without "packs" leaves the list empty, and the flow goes straight to the
            // launch step.
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // getString("file") throws on an entry without a file name, which fails the flow
                // before any pack is fetched.
                packs.add(new Pack(item.getString("file"), item.optInt("order", i)));
            }
            // Collections.sort is stable, so packs the comparator ranks equal keep their manifest
            // order.
            Collections.sort(packs, new PackComparator());
            for (Pack pack : packs) {
                // Names compare exactly, so a pack already listed is never fetched again, even if
                // its file changed on the server.
                if (installedPacks.contains(pack.file)) {
                    continue;
                }
                self.postStatus("Đang tải gói dữ liệu " + pack.file + "...");
                // One cache file serves every pack; FileOutputStream truncates it before each
                // download.
                File zip = new File(self.getCacheDir(), "pack.zip");
                try (OutputStream out = new FileOutputStream(zip)) {
                    fetch(new URL(base, pack.file), out);
                }
                // Entries overwrite files already in the root, so a later pack replaces what an
                // earlier one wrote. If a (order 1) and b (order 2) both hold Data/x.txt, b's copy
                // remains.
                unzip(zip, root);
                zip.delete();
                installedPacks.add(pack.file);
                // Saving after each pack rather than at the end keeps the progress of a partly
                // failed run: if the second pack is broken, the first stays listed and the next
                // run skips it.
                CompatHelper.writeLines(listFile, installedPacks, new OpenOption[0]);
            }
            self.runOnUiThread(new UpdaterRunnable(self, 0));
        } catch (Exception ex) {
            // Reached for everything the flow throws, including IOException, JSONException, a
            // missing package info and an interrupted take().
            Log.w(TAG, "update failed", ex);
            self.runOnUiThread(new UpdaterResultRunnable(self, "Cập nhật thất bại: " + ex.getMessage(), 1));
        }
    }

    static void announceAndLaunch(UpdaterActivity self) {
        // finish removes this activity once the game is started, so Back from the game does not
        // return to the launcher.
        updateStatus(self, "Dữ liệu đã mới nhất, đang vào game...", 1);
        self.startActivity(new Intent(self, MuNativeActivity.class));
        self.finish();
    }

    static void updateStatus(UpdaterActivity self, String message, int success) {
        Log.i(TAG, message);
        self.status.setText(message);
        // A non-zero success draws white; zero draws the fixed error colour.
        self.status.setTextColor(success != 0 ? Color.WHITE : 0xFFFF8A80);
    }

    static void showFailure(UpdaterActivity self, String message) {
        updateStatus(self, message, 0);
        // Hides the server panel so it cannot stay on screen beside the retry button after a
        // failure.
        self.panel.setVisibility(View.GONE);
        self.retry.setVisibility(View.VISIBLE);
    }

    static void showBitmap(UpdaterActivity self, Bitmap bitmap) {
        self.banner.setImageBitmap(bitmap);
    }

    static void onRetryClicked(UpdaterActivity self, View view) {
        // Hiding the button before the new thread starts keeps a second tap from running two flows
        // at once.
        view.setVisibility(View.GONE);
        new Thread(new UpdaterRunnable(self, 1)).start();
    }

    /**
     * API 24+: writes the APK into a PackageInstaller session and commits it; the status comes
     * back through onNewIntent.
     */
    static void installViaSession(UpdaterActivity self, File file) {
        updateStatus(self, "Đang cài đặt bản cập nhật...", 1);
        PackageInstaller installer = self.getPackageManager().getPackageInstaller();
        try {
            // MODE_FULL_INSTALL installs the whole APK; the returned id is what opens the session
            // for writing.
            int id = installer.createSession(
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(id)) {
                // The declared length is the downloaded file's size. fsync makes the written bytes
                // durable before the session is committed.
                try (OutputStream out = session.openWrite("update.apk", 0, file.length());
                     InputStream in = new FileInputStream(file)) {
                    copy(in, out);
                    session.fsync(out);
                }
                Intent result = new Intent(self, UpdaterActivity.class).setAction(ACTION_INSTALL_STATUS);
                // FLAG_MUTABLE lets the installer add EXTRA_STATUS and its other extras to this
                // intent. FLAG_UPDATE_CURRENT with request code 0 keeps a single pending intent
                // whose extras are replaced on each install.
                session.commit(PendingIntent.getActivity(self, 0, result,
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
            }
        } catch (IOException ex) {
            // An IOException from creating, writing or committing the session ends here; after a
            // successful commit the status text stays as it is.
            Log.w(TAG, "install failed", ex);
            showFailure(self, "Không cài được bản cập nhật: " + ex.getMessage());
        }
    }

    /** Below API 24: the system installer opens the file itself. */
    static void installApkFile(UpdaterActivity self, File file) {
        updateStatus(self, "Đang cài đặt bản cập nhật...", 1);
        // Uri.fromFile is used only below API 24, where handing a file URI to another app is still
        // allowed. NEW_TASK lets the installer run in its own task.
        self.startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * The default data root is the files dir; a server with a suffix keeps its data in
     * files/suffix.
     */
    private static File dataRoot(UpdaterActivity self, String suffix) {
        // Example: suffix "" gives the files dir, and suffix "s2" gives files/s2.
        return suffix.isEmpty() ? self.getFilesDir() : new File(self.getFilesDir(), suffix);
    }

    private static void showServers(UpdaterActivity self, JSONArray servers) {
        // Clearing first means a second call, after a retry, rebuilds the rows instead of adding
        // them twice.
        self.panel.removeAllViews();
        self.serverRows.clear();
        TextView title = new TextView(self);
        title.setText("Chọn máy chủ");
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        title.setBackgroundResource(R.drawable.sv_title);
        self.panel.addView(title);
        // The panel's child order is fixed: title at 0, server rows at 1 to n, the button last.
        // The tests click children by these indexes.
        String current = ServerChoice.id(self);
        int chosen = 0;
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = servers.optJSONObject(i);
            // The row whose id matches the stored choice is preselected, and row 0 when none
            // matches. With duplicate ids the last match wins.
            if (current.equals(server.optString("id", ""))) {
                chosen = i;
            }
            // A final copy of the index for the click lambda to capture.
            final int row = i;
            TextView view = new TextView(self);
            // The label falls back from "name" to "id" and then to "".
            view.setText(server.optString("name", server.optString("id", "")));
            view.setTextColor(Color.WHITE);
            view.setOnClickListener(v -> chooseRow(self, row));
            self.serverRows.add(view);
            self.panel.addView(view);
        }
        chooseRow(self, chosen);
        StateListDrawable background = new StateListDrawable();
        // A StateListDrawable uses the first state set that matches, and the empty set matches
        // every state, so the pressed state must be added first.
        background.addState(new int[]{android.R.attr.state_pressed}, self.getDrawable(R.drawable.sv_btn_on));
        background.addState(new int[0], self.getDrawable(R.drawable.sv_btn));
        Button enter = new Button(self);
        enter.setText("Vào game");
        enter.setTextColor(Color.WHITE);
        enter.setBackground(background);
        enter.setOnClickListener(v -> {
            // The queue is unbounded, so offer never blocks the UI thread; it wakes the take()
            // waiting in runUpdateFlow.
            self.panel.setVisibility(View.GONE);
            self.chosenServer.offer(servers.optJSONObject(self.chosenRow));
        });
        self.panel.addView(enter);
        self.panel.setVisibility(View.VISIBLE);
    }

    private static void chooseRow(UpdaterActivity self, int row) {
        // Only the chosen row gets the "on" background and the right-hand mark; passing 0 removes
        // the mark from the other rows.
        self.chosenRow = row;
        for (int i = 0; i < self.serverRows.size(); i++) {
            TextView view = self.serverRows.get(i);
            view.setBackgroundResource(i == row ? R.drawable.sv_row_on : R.drawable.sv_row);
            view.setCompoundDrawablesWithIntrinsicBounds(0, 0, i == row ? R.drawable.sv_mark : 0, 0);
        }
    }

    private void postStatus(String message) {
        // runOnUiThread lets the worker thread call this, and posted messages run in the order
        // they were posted.
        runOnUiThread(new ActivityTaskRunnable(this, message, 1));
    }

    private static byte[] fetch(URL url) throws IOException {
        // Holds the whole body in memory. It is used for the manifest and the banner, while packs
        // and the APK stream straight into files.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        fetch(url, out);
        return out.toByteArray();
    }

    /** An answer outside 2xx is an IOException. */
    private static void fetch(URL url, OutputStream out) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // 10 s to connect and 15 s for each read, not for the whole transfer, so a slow but
            // steady download does not time out.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                // Example: a missing pack gives "HTTP 404 " followed by the URL, which the flow
                // shows after "Cập nhật thất bại: ".
                throw new IOException("HTTP " + code + " " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                copy(in, out);
            }
        } finally {
            // Runs even when the status check throws, so the connection is always released.
            connection.disconnect();
        }
    }

    /** ZipFile rejects a file that is no zip. */
    private static void unzip(File zip, File root) throws IOException {
        try (ZipFile archive = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = archive.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Each entry name becomes a path below root; "Data/x.txt" lands at
                // root/Data/x.txt.
                File target = new File(root, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // A zip can hold a file entry without an entry for its folder, so the parent
                // folders are made here. An existing file at the target is overwritten.
                target.getParentFile().mkdirs();
                try (InputStream in = archive.getInputStream(entry);
                     OutputStream out = new FileOutputStream(target)) {
                    copy(in, out);
                }
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Reads 16 KiB at a time; the caller owns both streams and closes them.
        byte[] buffer = new byte[16384];
        int read;
        // read returns -1 at the end of the stream, which stops the loop.
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
    }
}
