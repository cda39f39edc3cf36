/*
 * Passes media button broadcasts to the library MediaButtonReceiver, catching any
 * IllegalStateException from it and logging its message so the broadcast does not end in an
 * uncaught exception.
 */
package com.eltevio.radio.mobile.android.receiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.media.session.MediaButtonReceiver;

public class SilentMediaButtonReceiver extends MediaButtonReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		Log.i("== SilentMediaButtonReceiver ->", "=== onReceive() => " + toString());
		try {
			super.onReceive(context, intent);
		} catch (IllegalStateException exception) {
			Log.e(getClass().getSimpleName(), "Error when receiving the media button action : " + exception.getMessage());
		}
	}
}
