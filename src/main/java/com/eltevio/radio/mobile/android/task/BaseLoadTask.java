/*
 * Base for background loads that does not start without a network and turns any exception from
 * runInBackground into a null result.
 */
package com.eltevio.radio.mobile.android.task;

import android.content.Context;
import android.os.AsyncTask;

import com.eltevio.radio.mobile.android.display.AppUtils;

public abstract class BaseLoadTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	protected final Context context;

	protected BaseLoadTask(Context context, String title, String message) {
		this.context = context;
	}

	protected abstract Result runInBackground(Params... paramArrayOfParams);

	@Override
	protected Result doInBackground(Params... paramArrayOfParams) {
		try {
			return runInBackground(paramArrayOfParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		// Shows network errors if they exist
		if (!AppUtils.isNetworkAvailable(context)) {
			AppUtils.showConnectionError(context);
			super.cancel(false);
			// AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so this
			// direct call is what hands subclasses their null result.
			onPostExecute(null);
		}

	}

	@Override
	protected void onPostExecute(Result result) {}
}
