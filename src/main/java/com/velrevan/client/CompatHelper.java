/*
 * Static wrappers over newer Android and java.nio APIs. Text files are always read and written as
 * UTF-8. The notification builder and the channel share the mu_update id, which matches
 * UpdatedReceiver's CHANNEL so posted notifications land on the created channel.
 */
package com.velrevan.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.widget.EditText;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Helper cho thông báo cập nhật, autofill và đọc/ghi tệp.
 */
public abstract class CompatHelper {
    /**
     * Writes each element as one line in the set's insertion order. An empty options array means
     * create or truncate.
     */
    public static void writeLines(Path file, LinkedHashSet<String> lines, OpenOption[] options) throws IOException { Files.write(file, lines, StandardCharsets.UTF_8, options); }

    public static void clearAutofillHints(EditText editor) {
        // null removes any autofill hints set earlier on the field.
        editor.setAutofillHints(null);
    }

    /**
     * Needs API 26, and the channel must exist before a notification built here is posted.
     */
    public static Notification.Builder createUpdateNotificationBuilder(Context context) { return new Notification.Builder(context, "mu_update"); }
    /** Android 8.0: kênh thông báo cho cập nhật game. */
    public static NotificationChannel createUpdateChannel() { return new NotificationChannel("mu_update", "Cập nhật game", android.app.NotificationManager.IMPORTANCE_HIGH); }

    public static List<String> readLines(Path file) throws IOException { return Files.readAllLines(file, StandardCharsets.UTF_8); }

    public static void excludeFromAutofill(EditText editor) {
        // Excludes both the field and all of its child views from autofill.
        editor.setImportantForAutofill(android.view.View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    }

    public static void writeBytes(Path p, byte[] data, OpenOption[] options) throws IOException { Files.write(p, data, options); }
}
