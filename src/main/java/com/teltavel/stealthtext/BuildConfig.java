package com.teltavel.stealthtext;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
