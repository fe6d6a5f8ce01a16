/*
 * Stand-in for Android's NativeActivity loader, which Robolectric cannot run: the real onCreate
 * looks the game library up through the APK's class loader and hands the window to native code.
 * This one gives the activity a plain content view and runs Activity.onCreate, so MuNativeActivity
 * starts and serves its Java calls with no native game behind it.
 */
package com.velrevan.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import android.widget.FrameLayout;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class NativeActivityStub extends ShadowActivity {
    @RealObject private NativeActivity activity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        activity.setContentView(new FrameLayout(activity));
        reflector(ActivityReflector.class, activity).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
