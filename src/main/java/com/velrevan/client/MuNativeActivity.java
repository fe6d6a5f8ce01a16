/*
 * Hosts the native game library in a NativeActivity and gives it Java entry points for
 * soft-keyboard text, hardware keys, voice-chat settings, restarting, downloads, saving images to
 * the gallery, battery level and saved logins. Typing goes through an EditText proxy: showKeyboard
 * configures and focuses it, its text watcher sends the whole normalized text to native code, and
 * inset or layout listeners report the keyboard height and turn the proxy into an input bar with a
 * popup mirror. Back, Done, Enter or the keyboard disappearing all end in hideKeyboard, which
 * resets the shared keyboard fields and tells native code the keyboard is closed. Saved logins are
 * a JSON array in per-server SharedPreferences, encrypted with an AES-GCM key kept in Android
 * Keystore; older plain-text and single-account values are migrated when read.
 */
package com.velrevan.client;

import android.Manifest;
import android.app.NativeActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.MediaStore;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.Normalizer;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MuNativeActivity extends NativeActivity {
    static {
        // Loaded in the static initializer so the native methods below resolve before any instance
        // exists.
        System.loadLibrary("muonline");
    }

    /**
     * Base preferences file name; loginPrefs appends the server suffix when there is one.
     */
    private static final String LOGIN_PREFS = "mu_saved_login";
    /**
     * Keystore alias for the AES key that getLoginStorageKey creates on first use.
     */
    private static final String LOGIN_KEY_ALIAS = "mu_saved_login_aes_v1";
    /**
     * Preference key holding the encrypted JSON array of {account, password} objects, newest
     * first.
     */
    private static final String LOGIN_ENTRIES = "entries";
    /**
     * Marks encrypted values; decryptLoginStorage returns values without it unchanged, and
     * getSavedLoginEntries re-encrypts such a list when it reads it.
     */
    private static final String LOGIN_CIPHER_PREFIX = "enc1:";
    /**
     * saveLoginCredentials keeps at most this many entries and getSavedLoginCount never reports
     * more.
     */
    private static final int MAX_SAVED_LOGINS = 20;

    /**
     * Receives the full current proxy text after each user edit, not just the change.
     */
    private static native void nativeOnTextInput(String text);
    /**
     * Keyboard height in pixels; 0 means hidden.
     */
    private static native void nativeOnKeyboardHeight(int pixels);
    /**
     * A true result means native code handled the key, and dispatchKeyEvent then stops normal
     * dispatch.
     */
    private static native boolean nativeOnHardwareKey(int keyCode, boolean down);
    private static native void nativeOnKeyboardClosed();

    private EditText imeProxy;
    private TextView inputMirror;
    private PopupWindow inputPopup;
    private VoiceChatBridge mVoiceChat;
    /**
     * Written by setGroupVoiceMicEnabled without switching threads and read in the permission
     * callback; volatile makes the latest request visible across threads.
     */
    private volatile boolean mVoiceMicRequested;
    /**
     * True only while showKeyboard seeds the text, so afterTextChanged does not send that
     * programmatic text back to native code.
     */
    private boolean syncingText;
    /**
     * True from showKeyboard until hideKeyboard; it gates text forwarding, the input bar,
     * automatic closing and hardware-key routing.
     */
    private boolean keyboardRequested;
    private boolean passwordInput;
    /**
     * Bumped by every show and hide, so a delayed retry can tell whether it has been overtaken.
     */
    private int keyboardGeneration;
    /**
     * Last height passed to layoutInputBar; showKeyboard reuses it so the bar reappears at once if
     * the keyboard is already on screen.
     */
    private int lastImeHeight;
    /**
     * IME visibility at the previous inset or layout check, used to detect a change from visible
     * to hidden.
     */
    private boolean imeWasVisible;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The voice bridge exists for the whole activity lifetime; every voice setter ignores
        // calls while it is null.
        mVoiceChat = new VoiceChatBridge(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyImmersiveMode();
        createImeProxy();
    }

    /**
     * Runs on the UI thread and does nothing if the activity is finishing. A negative maxLength is
     * clamped to 0, which blocks all typing.
     */
    public void showKeyboard(String currentText, boolean password, int maxLength) {
        runOnUiThread(() -> {
            if (isFinishing() || imeProxy == null) {
                return;
            }

            keyboardRequested = true;
            passwordInput = password;
            // Captured for the delayed retry below; any later show or hide changes the field and
            // cancels that retry.
            final int generation = ++keyboardGeneration;
            syncingText = true;
            imeProxy.setFocusable(true);
            imeProxy.setFocusableInTouchMode(true);
            // Suggestions are turned off in both modes; password fields use the hidden-password
            // variation and other text uses the visible-password variation.
            imeProxy.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                    (password ? InputType.TYPE_TEXT_VARIATION_PASSWORD :
                            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD));
            imeProxy.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN
                    | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                    | EditorInfo.IME_ACTION_DONE);
            imeProxy.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Math.max(0, maxLength))});
            imeProxy.setText(currentText);
            // Puts the caret after the seeded text so typing appends to it.
            imeProxy.setSelection(imeProxy.length());
            // Uses the last known keyboard height; until an inset or layout callback reports one,
            // a height of 0 keeps the proxy at 1x1.
            layoutInputBar(lastImeHeight);
            syncingText = false;

            imeProxy.requestFocus();
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // Restarting input makes the IME pick up the new input type, options and text on the
            // same view.
            imm.restartInput(imeProxy);
            imm.showSoftInput(imeProxy, InputMethodManager.SHOW_IMPLICIT);

            // Retry once the window has settled, unless the keyboard was closed or reopened meanwhile.
            imeProxy.postDelayed(new ActivityTaskRunnable(this, generation, imm), 160);
        });
    }

    static void showKeyboardIfRequested(MuNativeActivity self, int generation, InputMethodManager imm) {
        if (self.keyboardRequested && generation == self.keyboardGeneration) {
            self.imeProxy.requestFocus();
            imm.showSoftInput(self.imeProxy, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Resets state first so inset callbacks caused by the keyboard closing do not call this again.
     * Native code is told about height 0 and the closing even when the proxy was never created.
     */
    public void hideKeyboard() {
        runOnUiThread(new NativeActivityRunnable(this, 2));
    }

    static void performHideKeyboard(MuNativeActivity self) {
        self.keyboardRequested = false;
        self.imeWasVisible = false;
        self.keyboardGeneration++;
        if (self.imeProxy != null) {
            InputMethodManager imm =
                    (InputMethodManager) self.getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(self.imeProxy.getWindowToken(), 0);
            self.imeProxy.clearFocus();
            self.imeProxy.setFocusable(false);
            self.imeProxy.setFocusableInTouchMode(false);
            self.layoutInputBar(0);
        }
        nativeOnKeyboardHeight(0);
        nativeOnKeyboardClosed();
        self.applyImmersiveMode();
        // Immersive mode is applied right away and again 250 ms later on the decor view's
        // queue.
        self.getWindow().getDecorView().postDelayed(new NativeActivityRunnable(self, 4), 250);
    }

    static void enterImmersiveMode(MuNativeActivity self) {
        self.applyImmersiveMode();
    }

    /**
     * Starts MuRestartActivity in a new task, passing this process id as "main_pid", then finishes
     * this activity and removes its task.
     */
    public void restartGame() {
        runOnUiThread(new NativeActivityRunnable(this, 3));
    }

    static void launchRestartActivity(MuNativeActivity self) {
        Intent intent = new Intent(self, MuRestartActivity.class);
        intent.putExtra(MuRestartActivity.EXTRA_MAIN_PID, Process.myPid());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        self.startActivity(intent);
        self.finishAndRemoveTask();
    }

    /**
     * This and the other voice setters pass values to the bridge only once onCreate has created
     * it.
     */
    public void setGroupVoiceEndpoint(String endpoint) {
        if (mVoiceChat != null) {
            mVoiceChat.setEndpoint(endpoint);
        }
    }

    public void setGroupVoicePort(int port) {
        if (mVoiceChat != null) {
            mVoiceChat.setPort(port);
        }
    }

    public void setGroupVoiceRoom(String room) {
        if (mVoiceChat != null) {
            mVoiceChat.setRoom(room);
        }
    }

    /**
     * The request is recorded before any check, so a later permission result can see whether the
     * mic is still wanted. Turning the mic off never needs permission. Without RECORD_AUDIO, this
     * asks for it with request code 4812 and returns without enabling; onRequestPermissionsResult
     * finishes the job.
     */
    public void setGroupVoiceMicEnabled(boolean enabled) {
        mVoiceMicRequested = enabled;
        if (mVoiceChat == null) {
            return;
        }
        if (enabled && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            runOnUiThread(new NativeActivityRunnable(this, 0));
            return;
        }
        mVoiceChat.setMicEnabled(enabled);
    }

    static void requestMicrophonePermission(MuNativeActivity self) {
        self.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, VoiceChatBridge.RECORD_AUDIO_REQUEST);
    }

    static void requestStoragePermission(MuNativeActivity self) {
        self.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7301);
    }

    public void setGroupVoiceSpeakerEnabled(boolean enabled) {
        if (mVoiceChat != null) {
            mVoiceChat.setSpeakerEnabled(enabled);
        }
    }

    // Off-screen EditText that relays soft keyboard input to the native game.
    private void createImeProxy() {
        // ALWAYS_HIDDEN stops the keyboard opening by itself, and ADJUST_NOTHING keeps the window
        // from resizing, so the keyboard height comes only from insets or the visible frame.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // Back is caught before the IME uses it: both down and up are consumed, and the keyboard
        // closes on key up, so Back does not reach the activity or native code while typing.
        imeProxy = new EditText(this) {
            @Override
            public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        hideKeyboard();
                    }
                    return true;
                }
                return super.onKeyPreIme(keyCode, event);
            }
        };
        imeProxy.setSingleLine(true);
        imeProxy.setBackgroundColor(Color.TRANSPARENT);
        // Transparent text and background, no cursor and no padding keep the idle 1x1 proxy
        // invisible.
        imeProxy.setTextColor(Color.TRANSPARENT);
        imeProxy.setCursorVisible(false);
        imeProxy.setPadding(0, 0, 0, 0);
        // The proxy stays unfocusable until showKeyboard, so it cannot take focus or open the
        // keyboard by itself.
        imeProxy.setFocusable(false);
        imeProxy.setFocusableInTouchMode(false);
        // Turning off state saving keeps typed text, including passwords, out of saved instance
        // state.
        imeProxy.setSaveEnabled(false);
        imeProxy.setFreezesText(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CompatHelper.excludeFromAutofill(imeProxy);
            CompatHelper.clearAutofillHints(imeProxy);
        }
        imeProxy.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The mirror follows every change, including seeded text, but native code only
                // gets user edits while the keyboard is requested. NFC joins decomposed sequences,
                // for example "e" plus a combining circumflex becomes the single character "ê".
                updateInputMirror();
                if (!syncingText && keyboardRequested) {
                    String committed = Normalizer.normalize(s.toString(), Normalizer.Form.NFC);
                    nativeOnTextInput(committed);
                }
            }
        });
        // Done or Enter closes the keyboard and consumes the action; other actions go to default
        // handling.
        imeProxy.setOnEditorActionListener((TextView view, int actionId, KeyEvent event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                hideKeyboard();
                return true;
            }
            return false;
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30+ the IME inset bottom is the keyboard height. If the keyboard was
            // requested and seen, and is now hidden (dismissed outside this code), hideKeyboard
            // brings state and native code in line.
            imeProxy.setOnApplyWindowInsetsListener((view, insets) -> {
                boolean visible = insets.isVisible(WindowInsets.Type.ime());
                nativeOnKeyboardHeight(visible ? insets.getInsets(WindowInsets.Type.ime()).bottom : 0);
                layoutInputBar(visible ? insets.getInsets(WindowInsets.Type.ime()).bottom : 0);
                if (keyboardRequested && imeWasVisible && !visible) {
                    hideKeyboard();
                }
                imeWasVisible = visible;
                return insets;
            });
        }
        // Added straight to the decor view at 1x1; layoutInputBar later replaces these FrameLayout
        // params to move and resize it.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(1, 1);
        ((ViewGroup) getWindow().getDecorView()).addView(imeProxy, params);
        // Elevation draws the expanded bar above the other decor children.
        imeProxy.setElevation(32f);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Without IME insets, treat a visible-frame shrink of over a fifth of the screen as the keyboard.
            getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                Rect visibleFrame = new Rect();
                View decorView = getWindow().getDecorView();
                decorView.getWindowVisibleDisplayFrame(visibleFrame);
                int keyboardHeight = Math.max(
                        0,
                        decorView.getHeight() - visibleFrame.bottom);
                // Example: decor height 1080 and visible bottom 700 give 380, which is more than
                // 1080 / 5 = 216, so 380 is reported; a shrink of 200 counts as hidden and reports
                // 0.
                boolean visible = keyboardHeight > decorView.getHeight() / 5;
                layoutInputBar(visible ? keyboardHeight : 0);
                nativeOnKeyboardHeight(visible ? keyboardHeight : 0);
                if (keyboardRequested && imeWasVisible && !visible) {
                    hideKeyboard();
                }
                imeWasVisible = visible;
            });
        }
    }

    // Shrinks the proxy to 1x1 when idle, or shows it with a mirror popup as an input bar above the keyboard.
    private void layoutInputBar(int keyboardHeight) {
        lastImeHeight = keyboardHeight;
        View decorView = getWindow().getDecorView();
        int screenWidth = decorView.getWidth();
        int screenHeight = decorView.getHeight();
        boolean active = keyboardRequested && keyboardHeight > 0;
        int barWidth = active
                ? Math.max(1, screenWidth - Math.round(screenWidth * 0.16f)) : 1;
        int barHeight = active
                ? Math.max(48, Math.round(screenHeight * 0.105f)) : 1;
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(barWidth, barHeight);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        if (active) {
            params.leftMargin = Math.round(screenWidth * 0.08f);
            params.topMargin = Math.max(0, screenHeight - keyboardHeight - barHeight);
        }

        ViewGroup.LayoutParams currentLayoutParams = imeProxy.getLayoutParams();
        // Params are set only when size or position change. Each set requests a layout, and below
        // API 30 a layout fires the global-layout listener, which calls this method again.
        boolean layoutChanged = !(currentLayoutParams instanceof FrameLayout.LayoutParams)
                || currentLayoutParams.width != params.width
                || currentLayoutParams.height != params.height
                || ((FrameLayout.LayoutParams) currentLayoutParams).topMargin != params.topMargin
                || ((FrameLayout.LayoutParams) currentLayoutParams).leftMargin != params.leftMargin;
        if (layoutChanged) {
            imeProxy.setLayoutParams(params);
        }

        imeProxy.setBackgroundColor(active ? 0xFF202020 : Color.TRANSPARENT);
        imeProxy.setTextColor(active ? Color.WHITE : Color.TRANSPARENT);
        imeProxy.setHintTextColor(active ? 0xFFBDBDBD : Color.TRANSPARENT);
        imeProxy.setHint("Nhập nội dung");
        // Text size in pixels is 4.2% of the screen height with a floor of 18; a height of 1080
        // gives 45.36 px.
        imeProxy.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                Math.max(18f, screenHeight * 0.042f));
        imeProxy.setPadding(
                active ? Math.round(screenWidth * 0.012f) : 0,
                0,
                8,
                0);
        imeProxy.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        imeProxy.setCursorVisible(active);
        if (active) {
            imeProxy.bringToFront();
        }

        // When inactive the popup is dismissed but kept for reuse, and the proxy is left at 1x1.
        if (!active) {
            if (inputPopup != null) {
                inputPopup.dismiss();
            }
            return;
        }

        // Created once. The popup is not focusable and does not need the input method, so the
        // proxy keeps focus and the keyboard stays attached to it; tapping the mirror focuses the
        // proxy again.
        if (inputPopup == null) {
            inputMirror = new TextView(this);
            inputMirror.setSingleLine(true);
            inputMirror.setTextColor(Color.WHITE);
            inputMirror.setHintTextColor(0xFFBDBDBD);
            inputMirror.setHint("Nhập nội dung");
            inputMirror.setBackgroundColor(0xFF202020);
            inputMirror.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            inputPopup = new PopupWindow(inputMirror, barWidth, barHeight, false);
            inputPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            inputPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
            inputPopup.setClippingEnabled(false);
            inputMirror.setOnClickListener(new ActivityClickListener(this, 0));
        }
        inputMirror.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                Math.max(18f, screenHeight * 0.042f));
        inputMirror.setPadding(Math.round(screenWidth * 0.012f), 0, 8, 0);
        updateInputMirror();
        // The popup sits at the same margins as the proxy, measured from the decor view's top-left
        // corner.
        if (inputPopup.isShowing()) {
            inputPopup.update(params.leftMargin, params.topMargin, barWidth, barHeight);
        } else {
            inputPopup.setWidth(barWidth);
            inputPopup.setHeight(barHeight);
            inputPopup.showAtLocation(decorView,
                    Gravity.TOP | Gravity.LEFT,
                    params.leftMargin, params.topMargin);
        }
    }

    static void focusInputProxy(MuNativeActivity self, View view) {
        self.imeProxy.requestFocus();
    }

    /**
     * Does nothing until layoutInputBar has created the mirror. In password mode it shows one
     * bullet per UTF-16 unit, so a surrogate pair shows as two bullets.
     */
    private void updateInputMirror() {
        if (inputMirror == null) {
            return;
        }
        String value = imeProxy.getText().toString();
        if (passwordInput) {
            StringBuilder masked = new StringBuilder();
            for (int index = 0; index < value.length(); index++) {
                masked.append('•');
            }
            value = masked.toString();
        }
        inputMirror.setText(value);
    }

    @Override
    public void onPause() {
        // The request is kept: the permission dialog itself pauses the activity, and its result
        // turns the mic on only while the mic is still requested.
        if (mVoiceChat != null) {
            mVoiceChat.pauseForBackground();
        }
        // Closes the keyboard and tells native code before the activity pauses.
        hideKeyboard();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mVoiceChat != null) {
            mVoiceChat.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Only handles request code 4812. The mic turns on only if the first result was granted and
     * the mic is still requested; an empty result counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == VoiceChatBridge.RECORD_AUDIO_REQUEST && mVoiceChat != null) {
            boolean granted = grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            mVoiceChat.onMicrophonePermissionResult(granted && mVoiceMicRequested);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming or regaining window focus can bring back system bars, so immersive mode is
        // applied again in both cases.
        applyImmersiveMode();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            applyImmersiveMode();
        }
    }

    /**
     * While no keyboard is requested, key down and up events go to native code first. Other
     * actions, unhandled keys and every key while typing use normal dispatch, so the proxy gets
     * them.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (!keyboardRequested && (event.getAction() == KeyEvent.ACTION_DOWN
                || event.getAction() == KeyEvent.ACTION_UP)) {
            boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
            if (nativeOnHardwareKey(event.getKeyCode(), down)) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private void applyImmersiveMode() {
        // Adds fullscreen and keep-screen-on. The cutout mode is ALWAYS on API 30+ and SHORT_EDGES
        // on API 28–29; API 30+ hides system bars through the insets controller, and older
        // versions use the sticky-immersive UI flags.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            DisplayCutoutHelper.setLayoutInDisplayCutoutMode(
                    params,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                            ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                            : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            getWindow().setAttributes(params);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            SystemBarHelper.disableDecorFitSystemWindows(getWindow());
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                SystemBarHelper.setSwipeShowBars(controller);
                controller.hide(WindowInsets.Type.systemBars());
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    // Downloads into a ".part" file first and renames it over the target on success.
    public boolean downloadUrlToFile(String urlString, String path) {
        // Parent folders are created if needed. Timeouts are 10 s to connect and 15 s per read. A
        // non-2xx status returns false and leaves any existing target as it was.
        File target = new File(path);
        File temporary = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory()) {
                parent.mkdirs();
            }
            connection = (HttpURLConnection) new URL(urlString).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setInstanceFollowRedirects(true);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                Log.w("MuOnline", "downloadUrlToFile HTTP " + code + " " + urlString);
                return false;
            }
            // Both streams close before the rename, so the .part file is complete when it replaces
            // the target.
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = input.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                }
            }
            // Any old target is deleted first, and the result is whatever renameTo returns. Any
            // exception deletes the .part file and returns false.
            if (target.exists()) {
                target.delete();
            }
            return temporary.renameTo(target);
        } catch (Exception ex) {
            Log.w("MuOnline", "downloadUrlToFile loi: " + ex);
            temporary.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // Saves the image with a white border into the gallery.
    public boolean saveImageToGallery(String path) {
        try {
            // Below API 29, writing needs WRITE_EXTERNAL_STORAGE. Without it this asks for the
            // permission and returns false, so the caller has to try again after it is granted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                runOnUiThread(new NativeActivityRunnable(this, 1));
                return false;
            }
            Bitmap qrBitmap = BitmapFactory.decodeFile(path);
            if (qrBitmap == null) {
                return false;
            }
            // The margin is one twelfth of the width, at least 16. A 600 px wide image gets 50 px
            // on each side (700 px total); a 120 px image gets 16.
            int margin = Math.max(16, qrBitmap.getWidth() / 12);
            Bitmap framedBitmap = Bitmap.createBitmap(
                    qrBitmap.getWidth() + margin * 2,
                    qrBitmap.getHeight() + margin * 2,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(framedBitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(qrBitmap, margin, margin, null);

            // A millisecond timestamp makes each saved file name distinct.
            String fileName = "QR_Nap_" + System.currentTimeMillis() + ".png";
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            // RELATIVE_PATH exists only on API 29+; older versions use the MediaStore default
            // folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/CuuThienNam");
            }
            Uri uri = getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return false;
            }
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                return framedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception ex) {
            Log.w("MuOnline", "saveImageToGallery loi: " + ex);
            return false;
        }
    }

    // Battery percentage, plus 1000 while charging or full; -1 if unknown.
    public int getBatteryStatus() {
        try {
            Intent battery = registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery == null) {
                return -1;
            }
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            if (level < 0 || scale <= 0) {
                return -1;
            }
            int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL;
            int percent = Math.round(level * 100f / scale);
            return charging ? percent + 1000 : percent;
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Index 0 is the most recently saved account. Each getter reads and decrypts the whole list
     * again.
     */
    public String getSavedLoginAccount() {
        return getSavedLoginValue(0, "account");
    }

    /**
     * Reads the password from the decrypted entry list, not from the separate "password" key.
     */
    public String getSavedLoginPassword() {
        return getSavedLoginValue(0, "password");
    }

    public boolean isSavedLoginEnabled() {
        return loginPrefs().getBoolean("enabled", false);
    }

    /**
     * Capped at MAX_SAVED_LOGINS even if the stored list is longer.
     */
    public int getSavedLoginCount() {
        return Math.min(getSavedLoginEntries().length(), MAX_SAVED_LOGINS);
    }

    public String getSavedLoginAccountAt(int index) {
        return getSavedLoginValue(index, "account");
    }

    public String getSavedLoginPasswordAt(int index) {
        return getSavedLoginValue(index, "password");
    }

    /**
     * An index out of range does nothing. The list is rebuilt without that index and without any
     * non-object items, and the first remaining entry is copied into the "account" and "password"
     * keys. If either encryption fails, the method returns before apply, so nothing is written.
     */
    public void deleteSavedLoginAt(int index) {
        JSONArray entries = getSavedLoginEntries();
        if (index < 0 || index >= entries.length()) {
            return;
        }
        JSONArray remaining = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            if (i == index) {
                continue;
            }
            JSONObject item = entries.optJSONObject(i);
            if (item != null) {
                remaining.put(item);
            }
        }
        SharedPreferences prefs = loginPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        String encryptedEntries = encryptLoginStorage(remaining.toString());
        if (encryptedEntries == null) {
            return;
        }
        editor.putString(LOGIN_ENTRIES, encryptedEntries);
        if (remaining.length() == 0) {
            editor.putBoolean("enabled", false)
                    .remove("account")
                    .remove("password");
        } else {
            JSONObject first = remaining.optJSONObject(0);
            editor.putString("account", first != null ? first.optString("account", "") : "");
            String encryptedPassword =
                    encryptLoginStorage(first != null ? first.optString("password", "") : "");
            if (encryptedPassword == null) {
                return;
            }
            editor.putString("password", encryptedPassword);
        }
        editor.apply();
    }

    /**
     * When enabled, the new login goes first (only if its account is not empty), followed by
     * earlier entries whose account does not match ignoring case, up to 20. Example: [A, B, C]
     * saved with "b" becomes [b, A, C]. Disabling only clears the flag and keeps the list. If
     * either encryption fails, nothing is written.
     */
    public void saveLoginCredentials(boolean enabled, String account, String password) {
        SharedPreferences.Editor editor = loginPrefs().edit();
        if (enabled) {
            String safeAccount = account != null ? account : "";
            String safePassword = password != null ? password : "";
            JSONArray previous = getSavedLoginEntries();
            JSONArray entries = new JSONArray();
            try {
                JSONObject current = new JSONObject();
                current.put("account", safeAccount);
                current.put("password", safePassword);
                if (!safeAccount.isEmpty()) {
                    entries.put(current);
                }
                for (int i = 0; i < previous.length() && entries.length() < MAX_SAVED_LOGINS; i++) {
                    JSONObject item = previous.optJSONObject(i);
                    if (item == null
                            || safeAccount.equalsIgnoreCase(item.optString("account", ""))) {
                        continue;
                    }
                    entries.put(item);
                }
            } catch (Exception ignored) {
            }
            String encryptedEntries = encryptLoginStorage(entries.toString());
            String encryptedPassword = encryptLoginStorage(safePassword);
            if (encryptedEntries == null || encryptedPassword == null) {
                return;
            }
            editor.putBoolean("enabled", true)
                    .putString("account", safeAccount)
                    .putString("password", encryptedPassword)
                    .putString(LOGIN_ENTRIES, encryptedEntries);
        } else {
            editor.putBoolean("enabled", false);
        }
        editor.apply();
    }

    // Reads the saved logins, encrypting plain-text storage and migrating the single-account format.
    private JSONArray getSavedLoginEntries() {
        SharedPreferences prefs = loginPrefs();
        try {
            String stored = prefs.getString(LOGIN_ENTRIES, "[]");
            String decrypted = decryptLoginStorage(stored);
            JSONArray entries = new JSONArray(decrypted.isEmpty() ? "[]" : decrypted);
            if (!stored.startsWith(LOGIN_CIPHER_PREFIX)) {
                String encrypted = encryptLoginStorage(entries.toString());
                if (encrypted != null) {
                    prefs.edit().putString(LOGIN_ENTRIES, encrypted).apply();
                }
            }
            if (entries.length() > 0) {
                return entries;
            }
        } catch (Exception ignored) {
        }
        JSONArray entries = new JSONArray();
        String account = prefs.getString("account", "");
        String password = decryptLoginStorage(prefs.getString("password", ""));
        if (account != null && !account.isEmpty()) {
            try {
                JSONObject current = new JSONObject();
                current.put("account", account);
                current.put("password", password != null ? password : "");
                entries.put(current);
                String encryptedEntries = encryptLoginStorage(entries.toString());
                String encryptedPassword =
                        encryptLoginStorage(password != null ? password : "");
                if (encryptedEntries != null && encryptedPassword != null) {
                    prefs.edit()
                            .putString(LOGIN_ENTRIES, encryptedEntries)
                            .putString("password", encryptedPassword)
                            .apply();
                }
            } catch (Exception ignored) {
            }
        }
        return entries;
    }

    /**
     * An out-of-range index, a non-object entry or a missing key all give "".
     */
    private String getSavedLoginValue(int index, String key) {
        JSONArray entries = getSavedLoginEntries();
        if (index < 0 || index >= entries.length()) {
            return "";
        }
        JSONObject item = entries.optJSONObject(index);
        return item != null ? item.optString(key, "") : "";
    }

    /**
     * An empty server suffix uses the base file name; otherwise the file is the base name, "_" and
     * the suffix, so each server keeps its own logins.
     */
    private SharedPreferences loginPrefs() {
        String suffix = ServerChoice.suffix(this);
        return getSharedPreferences(
                suffix.isEmpty() ? LOGIN_PREFS : LOGIN_PREFS + "_" + suffix,
                MODE_PRIVATE);
    }

    // Result format: "enc1:" + Base64(IV) + ":" + Base64(ciphertext).
    private String encryptLoginStorage(String value) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, getLoginStorageKey());
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            String iv = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
            String data = Base64.encodeToString(encrypted, Base64.NO_WRAP);
            return LOGIN_CIPHER_PREFIX + iv + ":" + data;
        } catch (Exception ex) {
            Log.e("MuSavedLogin", "Unable to encrypt saved login", ex);
            return null;
        }
    }

    /**
     * Null or empty gives "". An unprefixed value is treated as legacy plain text and returned
     * unchanged. A missing separator, or one at the first or last position, gives "", and so does
     * any decoding or GCM tag check failure.
     */
    private String decryptLoginStorage(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        if (!value.startsWith(LOGIN_CIPHER_PREFIX)) {
            return value;
        }
        try {
            String payload = value.substring(LOGIN_CIPHER_PREFIX.length());
            int separator = payload.indexOf(':');
            if (separator <= 0 || separator >= payload.length() - 1) {
                return "";
            }
            byte[] iv = Base64.decode(payload.substring(0, separator), Base64.NO_WRAP);
            byte[] encrypted = Base64.decode(payload.substring(separator + 1), Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, getLoginStorageKey(),
                    new GCMParameterSpec(128, iv));
            return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            Log.e("MuSavedLogin", "Unable to decrypt saved login", ex);
            return "";
        }
    }

    /**
     * Loads the Android Keystore and returns the key already under the alias. Otherwise it
     * generates an AES key limited to encrypt and decrypt with GCM, no padding and randomized
     * encryption, stored under that alias.
     */
    private SecretKey getLoginStorageKey() throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Key existing = keyStore.getKey(LOGIN_KEY_ALIAS, null);
        if (existing instanceof SecretKey) {
            return (SecretKey) existing;
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                LOGIN_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }
}
