package com.tortarex.sitereporter;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
