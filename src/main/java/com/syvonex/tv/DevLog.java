package com.syvonex.tv;

import android.util.Log;

/** Log lines of the developer build: written to the Android log only in the ".dev" package. */
final class DevLog {
  private static final String TAG="SyvonexDev";
  private static volatile boolean on;

  private DevLog() {}

  /** The same test as the page's isDev(). */
  static void init(String packageName){on=packageName!=null&&packageName.endsWith(".dev");}

  static void send(String line){if(on)Log.d(TAG,line);}
}
