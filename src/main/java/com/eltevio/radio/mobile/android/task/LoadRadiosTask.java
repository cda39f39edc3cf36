/*
 * Loads the station list for the callback. It saves the caller's current stations and reads the
 * local database. It fetches the remote list again when the local one is empty, is older than an
 * hour, or held duplicate numbers. After a remote fetch, stored positions are carried over by
 * station number and the database is synced and read again, so the returned list comes from the
 * database. onLoadStarted comes before onLoadFinished, which gets null when offline or after an
 * exception.
 */
package com.eltevio.radio.mobile.android.task;

import android.content.Context;

import com.eltevio.radio.mobile.android.model.Station;
import com.eltevio.radio.mobile.android.prefs.AlarmPreferences;
import com.eltevio.radio.mobile.android.prefs.RadioRepository;
import com.eltevio.radio.mobile.android.prefs.SqliteRadioRepository;
import com.myradio.android.iraq.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadRadiosTask extends BaseLoadTask<List<Station>, Integer, List<Station>> {
	private final Context context;
	private final LoadCallback<List<Station>> callback;

	public LoadRadiosTask(Context context, LoadCallback<List<Station>> callback) {
		super(context, "", "");
		this.context = context;
		this.callback = callback;
	}

	public interface LoadCallback<Result> {
		public void onLoadStarted();
		public void onLoadFinished(Result result);
	}

	/**
	 * Groups stations by number and deletes from the database every number seen more than once,
	 * with all of its rows. For numbers 5, 5, 7 the group for 5 has two entries, so 5 is deleted
	 * and true is returned to force a remote fetch. Only the group size matters, not the values
	 * stored in it.
	 */
	private boolean removeDuplicates(List<Station> result) {
		Map<Integer, List<Integer>> radiosWithSameNumber = new HashMap<Integer, List<Integer>>(result.size());
		for (Station item : result) {
			if (radiosWithSameNumber.containsKey(item.getNumber())) {
				List<Integer> radios = radiosWithSameNumber.get(item.getNumber());
				radios.add(item.getId());
				continue;
			}
			List<Integer> radios = new ArrayList<Integer>();
			radios.add(item.getNumber());
			radiosWithSameNumber.put(item.getNumber(), radios);
		}

		List<Integer> numbersToRemove = new ArrayList<Integer>(result.size());
		for (Map.Entry<Integer, List<Integer>> entry : radiosWithSameNumber.entrySet()) {
			if (entry.getValue()!= null && entry.getValue().size() > 1) {
				numbersToRemove.add(entry.getKey());
			}
		}

		if (!numbersToRemove.isEmpty()) {
			SqliteRadioRepository.INSTANCE.deleteRadios(context, numbersToRemove);
		}

		return !numbersToRemove.isEmpty();
	}

	@Override
	protected void onPostExecute(List<Station> result) {
		super.onPostExecute(result);
		this.callback.onLoadFinished(result);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected List<Station> runInBackground(List<Station>... params) {
		// Save updated radio stations
		Map<Integer, Station> oldRadiosMap = null;
		// Exactly one list argument turns on saving and position carry-over. With no argument,
		// oldRadiosMap stays null and positions stay as fetched.
		if (params != null && params.length == 1) {
			List<Station> oldRadios = params[0];
			SqliteRadioRepository.INSTANCE.updateRadios(context, oldRadios);
			oldRadiosMap = new HashMap<Integer, Station>(oldRadios.size());
			for (Station station : oldRadios) {
				oldRadiosMap.put(station.getNumber(), station);
			}
		}

		// Get all radios available
		RadioRepository radioRepository = SqliteRadioRepository.INSTANCE;
		List<Station> result = radioRepository.getAllRadios(context);

		// Remove duplicates if they exist
		boolean duplicatesRemoved = removeDuplicates(result);

		long updateDate = AlarmPreferences.getLastUpdateDate(this.context);
		long currentDate = System.currentTimeMillis();
		// One hour is 60 * 60 * 1000 = 3,600,000 ms, so any update date further back than that
		// forces a remote fetch.
		boolean isMoreThanOneHour = currentDate - updateDate > 60 * 60 * 1000;

		// If nothing exists locally or the data is outdated, retrieve radios from the remote list
		if (result == null || result.isEmpty() || isMoreThanOneHour || duplicatesRemoved) {
			String url = this.context.getResources().getString(R.string.app_radios_url);
			// The remote list replaces result. If it is empty, the update date stays unchanged so
			// the next run fetches again, and that empty list is returned.
			result = radioRepository.fetchRemoteRadios(this.context, url);

			// If radio registration exists remotely, synchronize the database locally
			if (!result.isEmpty()) {
				// Save radio position previously collected
				if (oldRadiosMap != null) {
					for (Station station : result) {
						Station oldStation = oldRadiosMap.get(station.getNumber());
						if (oldStation != null) {
							// The remote list carries no position, so a previously stored value
							// is copied over by station number.
							station.setPosition(oldStation.getPosition());
						}
					}
				}
				// Save all radios
				radioRepository.syncRadios(this.context, result);
				AlarmPreferences.setLastUpdateDate(this.context, currentDate);
				result = radioRepository.getAllRadios(this.context);
			}
		}

		return result;
	}

	@Override
	protected void onPreExecute() {
		// Runs before the network check, so an offline onLoadFinished(null) comes after it.
		this.callback.onLoadStarted();
		super.onPreExecute();
	}
}
