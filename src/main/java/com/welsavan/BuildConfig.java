package com.welsavan;

public final class BuildConfig {
 public final static boolean DEBUG = true;
}
