/*
 * Static time helpers: conversion between milliseconds and nanoseconds, a nanosecond clock that
 * uses elapsed realtime where the platform offers it, and a UTC ISO-8601 date formatter.
 */
package com.melbetor.melbetor.locationtracker;

import android.os.Build;
import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ClockUtil {

  private static final SimpleDateFormat ISO_DT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

  public static boolean HAS_REALTIME_NANOS;

  static {
    ISO_DT.setTimeZone(TimeZone.getTimeZone("UTC"));
    // elapsedRealtimeNanos exists from API 17; older devices fall back to System.nanoTime.
    HAS_REALTIME_NANOS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
  }

  public static long nanosToMillis(long nanos) {
    // Integer division truncates, so 1,999,999 ns gives 1 ms.
    return nanos / 1000000;
  }

  public static long millisToNanos(long millis) {
    return millis * 1000000;
  }

  public static long getNanosTime() {
    return HAS_REALTIME_NANOS ? SystemClock.elapsedRealtimeNanos() : System.nanoTime();
  }

  public static String dateToIsoString(Date date) {
    return ISO_DT.format(date);
  }
}
