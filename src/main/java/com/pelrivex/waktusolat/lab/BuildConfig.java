package com.pelrivex.waktusolat.lab;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
