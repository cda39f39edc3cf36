/*
 * On the audio-becoming-noisy broadcast, sends the running RadioService an action_stop start
 * command, which it handles by stopping playback while staying alive. isServiceRunning is checked
 * first so the broadcast never starts the service when it is not already running. Other actions
 * are ignored.
 */
package com.eltevio.radio.mobile.android.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import com.eltevio.radio.mobile.android.service.RadioService;

public class RadioIntentReceiver extends BroadcastReceiver {

	private boolean isServiceRunning(final Context context, final Class<?> serviceClass) {
		final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		// Compares the fully qualified class name against each running service the ActivityManager
		// reports; returns false when none match.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Log.i("== RadioIntentReceiver ->", "=== onReceive() => " + toString());
		if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
			if (isServiceRunning(context, RadioService.class)) {
				Log.i("== RadioIntentReceiver ->", "true : isServiceRunning() => " + toString());
				final Intent toStopServiceIntent = new Intent(context, RadioService.class);
				toStopServiceIntent.setAction("action_stop");
				context.startService(toStopServiceIntent);
			}
		}
	}
}
