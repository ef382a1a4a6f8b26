package com.commonsware.cwac.richedit;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
