package com.valsaren.sharkgame;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
