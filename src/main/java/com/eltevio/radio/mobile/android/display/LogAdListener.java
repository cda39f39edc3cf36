/*
 * Ad listener that only logs each lifecycle callback; when a load fails, it maps the numeric error
 * code to a readable reason before logging.
 */
package com.eltevio.radio.mobile.android.display;

import android.util.Log;

import com.google.android.gms.ads.AdListener;

public class LogAdListener extends AdListener {
  static final String LOG_TAG = "== LogAdListener - ";

  @Override
  public void onAdClosed() {
    Log.i(LOG_TAG, "=== onAdClosed()");
  }

  @Override
  public void onAdFailedToLoad(int errorCode) {
    // Codes outside the four handled cases keep this empty reason, so the log then shows
    // onAdFailedToLoad() with nothing inside.
    String errorReason = "";
    // ad request error codes 0..3
    switch (errorCode) {
      case 0:
        errorReason = "Internal error";
        break;
      case 1:
        errorReason = "Invalid request";
        break;
      case 2:
        errorReason = "Network Error";
        break;
      case 3:
        errorReason = "No fill";
        break;
    }
    Log.i(LOG_TAG,
      "=== onAdFailedToLoad() => " + String.format("onAdFailedToLoad(%s)", errorReason));
  }

  @Override
  public void onAdLeftApplication() {
    Log.i(LOG_TAG, "=== onAdLeftApplication()");
  }

  @Override
  public void onAdLoaded() {
    Log.i(LOG_TAG, "=== onAdLoaded()");
  }

  @Override
  public void onAdOpened() {
    Log.i(LOG_TAG, "=== onAdOpened()");
  }
}
