package com.valsadex.android.youxieren;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
