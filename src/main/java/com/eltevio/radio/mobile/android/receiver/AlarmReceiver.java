/*
 * On an alarm broadcast, launches RadioActivity in a new task to play the stored alarm station at
 * the stored alarm volume. With the no_repeat extra it launches at once; otherwise it launches
 * only when today's weekday is among those flagged in the extras. Nothing happens when the intent
 * carries no extras or the stored radio number is 0.
 */
package com.eltevio.radio.mobile.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.eltevio.radio.mobile.android.activity.RadioActivity;
import com.eltevio.radio.mobile.android.prefs.AlarmPreferences;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class AlarmReceiver extends BroadcastReceiver {

	private void startRadio(final Context context) {
		final Intent intent = new Intent(context, RadioActivity.class);
		intent.putExtra("start", Boolean.TRUE);
		final int radioNumber = AlarmPreferences.getAlarmRadioNumber(context);
		// A stored radio number of 0 means no alarm station, so no activity is started.
		if (radioNumber != 0) {
			intent.putExtra("radioNumber", radioNumber);
			intent.putExtra("volume", AlarmPreferences.getAlarmVolume(context));
			// A receiver context is not an activity, so starting an activity from it needs a new
			// task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Log.i("== AlarmReceiver ->", "=== onReceive() => " + toString());
		final Bundle extras = intent.getExtras();

		if (extras != null) {
			if (extras.getBoolean("no_repeat")) {
				startRadio(context);
			} else {
				// Extras alarm_day_0 to alarm_day_6 map Monday first onto Calendar constants; an
				// unset flag becomes -1, which no DAY_OF_WEEK value equals.
				final Integer monday = extras.getBoolean("alarm_day_0") ? Calendar.MONDAY : -1;
				final Integer tuesday = extras.getBoolean("alarm_day_1") ? Calendar.TUESDAY : -1;
				final Integer wednesday = extras.getBoolean("alarm_day_2") ? Calendar.WEDNESDAY : -1;
				final Integer thursday = extras.getBoolean("alarm_day_3") ? Calendar.THURSDAY : -1;
				final Integer friday = extras.getBoolean("alarm_day_4") ? Calendar.FRIDAY : -1;
				final Integer saturday = extras.getBoolean("alarm_day_5") ? Calendar.SATURDAY : -1;
				final Integer sunday = extras.getBoolean("alarm_day_6") ? Calendar.SUNDAY : -1;

				final Integer[] takenDays = { monday, tuesday, wednesday, thursday, friday, saturday, sunday };

				// E.g. on a Wednesday this yields Calendar.WEDNESDAY, which the list holds only if
				// alarm_day_2 was true.
				final Integer day = new GregorianCalendar(Locale.getDefault()).get(Calendar.DAY_OF_WEEK);
				final List<Integer> askedDays = Arrays.asList(takenDays);

				if (askedDays.contains(day)) {
					startRadio(context);
				}
			}
		}
	}
}
