package com.ucweb.master.remotetools;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
