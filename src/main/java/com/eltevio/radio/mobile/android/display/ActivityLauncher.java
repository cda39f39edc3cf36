/*
 * Starts the given activity class with FLAG_ACTIVITY_CLEAR_TOP, so activities stacked above an
 * existing instance of it are finished.
 */
package com.eltevio.radio.mobile.android.display;

import android.content.Context;
import android.content.Intent;

public class ActivityLauncher {

  public static void startActivityClearTop(Context context, Class<?> clazz) {
    Intent intent = new Intent(context, clazz);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    context.startActivity(intent);
  }
}
