package com.dorrevia.ghanajournal;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
