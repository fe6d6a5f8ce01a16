/*
 * Stand-in for the native game library libmuonline: it takes MuNativeActivity's native calls and
 * records each in order ("text:…", "height:…", "key:code:down", "closed"), so a test can read what
 * the game was told. nativeOnHardwareKey answers whether the game handles the key: not handled
 * unless a test sets handlesKeys. It also puts the device's AndroidKeyStore in place.
 */
package com.velrevan.stubs;

import com.velrevan.client.MuNativeActivity;

import java.security.Security;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MuNativeActivity.class)
public class MuonlineLibraryStub extends NativeActivityStub {
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    public static volatile boolean handlesKeys;

    static {
        Security.addProvider(new AndroidKeyStoreStub());
    }

    @Implementation
    protected static void nativeOnTextInput(String text) {
        calls.add("text:" + text);
    }

    @Implementation
    protected static void nativeOnKeyboardHeight(int pixels) {
        calls.add("height:" + pixels);
    }

    @Implementation
    protected static boolean nativeOnHardwareKey(int keyCode, boolean down) {
        calls.add("key:" + keyCode + ":" + down);
        return handlesKeys;
    }

    @Implementation
    protected static void nativeOnKeyboardClosed() {
        calls.add("closed");
    }
}
