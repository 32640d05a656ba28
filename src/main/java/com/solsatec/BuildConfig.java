package com.solsatec;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
