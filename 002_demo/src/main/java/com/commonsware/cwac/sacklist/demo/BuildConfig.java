package com.commonsware.cwac.sacklist.demo;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
