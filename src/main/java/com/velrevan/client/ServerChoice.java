/*
 * Keeps the chosen server's id and suffix in private preferences and mirrors the choice into a
 * server-root file under the app files directory. id and suffix read back as empty strings before
 * any selection.
 */
package com.velrevan.client;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.OpenOption;

/**
 * Server đang chọn được lưu trong prefs `mu_server` (id và hậu tố).
 */
final class ServerChoice {
    private static final String PREFS = "mu_server";

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String id(Context c) { return prefs(c).getString("id", ""); }

    public static String suffix(Context c) { return prefs(c).getString("suffix", ""); }

    /** Ghi prefs rồi ghi file `server-root` (hoặc xóa nó khi hậu tố rỗng). */
    public static void select(Context c, String id, String suffix, String oldRoot,
                       File dat) throws IOException {
        // apply updates the in-memory prefs before the file step, so if that step throws, the
        // prefs already hold the new choice.
        prefs(c).edit().putString("id", id).putString("suffix", suffix).apply();
        File root = new File(c.getFilesDir(), "server-root");
        if (suffix.isEmpty()) {
            // A missing file counts as success. Only a failed delete of an existing file raises
            // IOException.
            if (root.exists() && !root.delete())
                throw new IOException("không xóa được server-root");
        } else {
            // The file holds two newline-terminated lines: the absolute path of dat, then oldRoot.
            // With an empty options array, Files.write creates or truncates the file.
            CompatHelper.writeBytes(
                root.toPath(),
                (dat.getAbsolutePath() + "\n" + oldRoot + "\n").getBytes(StandardCharsets.UTF_8),
                new OpenOption[0]
            );
        }
    }

    public ServerChoice() {}
}
