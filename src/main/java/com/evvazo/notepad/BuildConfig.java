package com.evvazo.notepad;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
