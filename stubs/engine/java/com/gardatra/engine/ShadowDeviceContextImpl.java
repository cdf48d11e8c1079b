// Stand-in for the device's rule on implicit service intents: Robolectric refuses them for every app,
// while a device refuses them only for apps that target SDK 21 or later, and lets older ones (this one
// targets 19) bind with a warning.
package com.gardatra.engine;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = "android.app.ContextImpl")
public class ShadowDeviceContextImpl extends ShadowContextImpl {
    @Override
    protected void validateServiceIntent(Intent service) {
        // Older targets pass silently here, while the device's ContextImpl logs a warning.
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
