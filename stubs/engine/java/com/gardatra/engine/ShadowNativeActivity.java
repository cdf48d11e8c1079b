// Stand-in for the device's native loader: Robolectric has no NativeActivity, and the real onCreate
// loads the engine's library, which is not here. This does the Java part of NativeActivity.onCreate
// (its content view, reporting layouts to the activity) and loads no library.
package com.gardatra.engine;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject private NativeActivity nativeActivity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        Class<?> contentViewClass = ReflectionHelpers.loadClass(NativeActivity.class.getClassLoader(),
                "android.app.NativeActivity$NativeContentView");
        View contentView = (View) ReflectionHelpers.callConstructor(contentViewClass,
                ReflectionHelpers.ClassParameter.from(Context.class, nativeActivity));
        ReflectionHelpers.setField(contentView, "mActivity", nativeActivity);
        ReflectionHelpers.setField(nativeActivity, "mNativeContentView", contentView);
        // Unlike NativeActivity.onCreate, this takes neither the window's surface nor its input
        // queue, so no surface or input callbacks come from the window.
        nativeActivity.setContentView(contentView);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(nativeActivity);
        reflector(ActivityReflector.class, nativeActivity).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
