package com.gardatra.shapejam;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
