package com.zennolor.avc.diga.chmusicstreaming;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = false;
}
