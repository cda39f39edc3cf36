/*
 * Two shared date patterns: a compact sortable timestamp for recording file names and stored
 * times, and a readable display format.
 */
package com.eltevio.radio.mobile.android.display;

import java.text.SimpleDateFormat;
import java.util.Locale;

public interface DateFormats {
  SimpleDateFormat fileTimestampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss",
    Locale.getDefault());
  SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd MMM yyyy - HH:mm:ss",
    Locale.getDefault());
}
