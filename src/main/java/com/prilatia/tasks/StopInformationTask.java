/*
 * Fetches information for a stop on a background thread, filling in the current time and date when
 * the caller gives only a stop code, and returns the list to the handler in a TaskResult.
 */
package com.prilatia.tasks;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.prilatia.exceptions.NetworkException;
import com.prilatia.reittiopasapi.ApiConnection;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class StopInformationTask extends AsyncTask<String, Void, TaskResult<ArrayList<JSONObject>>> {
	public interface StopInformationHandler {
		public void handle(TaskResult<ArrayList<JSONObject>> obj);
	}

	StopInformationHandler handler;

	public StopInformationTask(StopInformationHandler handler) {
		this.handler = handler;
	}

	@SuppressLint("DefaultLocale")
	@Override
	protected TaskResult<ArrayList<JSONObject>> doInBackground(String... params) {
		TaskResult<ArrayList<JSONObject>> result = new TaskResult<ArrayList<JSONObject>>();

		try {
			// With fewer than three arguments only params[0] is kept; time becomes HHMM and date
			// YYYYMMDD, with the zero-based Calendar.MONTH shifted to 1-12, so hour 9 and minute 5
			// give "0905".
			if(params.length < 3) {
				Calendar c = Calendar.getInstance();
				String time = String.format("%02d%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
				String date = String.format("%04d", c.get(Calendar.YEAR)) + String.format("%02d", c.get(Calendar.MONTH) + 1) +
						String.format("%02d", c.get(Calendar.DAY_OF_MONTH));
				String code = params[0];
				params = new String[] {code, time, date};
			}

			// The three arguments reach stopInformation as code, time and date in that order,
			// whether supplied or built above.
			ArrayList<JSONObject> stops = ApiConnection.getInstance().stopInformation(params[0], params[1], params[2]);

			result.addResult(stops);
		} catch (NetworkException e) {
			result.addError(e);
		} catch (Exception e) {
			result.addError(e);
		}

		return result;
	}

	@Override
	protected void onPostExecute(TaskResult<ArrayList<JSONObject>> obj) {
		handler.handle(obj);
	}

}
