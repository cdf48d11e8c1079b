// Part of the engine stand-in: Robolectric finds this through META-INF/services and calls it between
// tests, so that each test starts with a fresh engine.
package com.gardatra.engine;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

public class EngineReset implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        Engine.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
