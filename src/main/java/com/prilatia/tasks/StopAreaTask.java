/*
 * Looks up the stops of the stop area named by params[0] in the background and hands the list, or
 * the exception that occurred, to the handler on the UI thread.
 */
package com.prilatia.tasks;

import android.os.AsyncTask;

import com.prilatia.exceptions.NetworkException;
import com.prilatia.reittiopasapi.ApiConnection;

import java.util.ArrayList;

import org.json.JSONObject;

public class StopAreaTask extends AsyncTask<String, Void, TaskResult<ArrayList<JSONObject>>> {
	public interface StopAreaTaskHandler {
		public void handle(TaskResult<ArrayList<JSONObject>> obj);
	}

	StopAreaTaskHandler handler;

	public StopAreaTask(StopAreaTaskHandler handler) {
		this.handler = handler;
	}

	@Override
	protected TaskResult<ArrayList<JSONObject>> doInBackground(String... params) {
		TaskResult<ArrayList<JSONObject>> result = new TaskResult<ArrayList<JSONObject>>();
		// On failure the result list stays empty and the exception goes to the error list, so the
		// handler can tell the cases apart by which list has an entry.
		try {
			ArrayList<JSONObject> stops = ApiConnection.getInstance().stopArea(params[0]);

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
