/*
 * Requests a cycle route from ApiConnection.findCycle on a background thread and passes the
 * single-object TaskResult to the handler on the UI thread.
 */
package com.prilatia.tasks;

import android.os.AsyncTask;

import com.prilatia.exceptions.NetworkException;
import com.prilatia.reittiopasapi.ApiConnection;

import org.json.JSONObject;

public class SearchCycleTask extends AsyncTask<String, Void, TaskResult<JSONObject>> {
	public interface SearchCycleHandler {
		public void handle(TaskResult<JSONObject> result);
	}
	SearchCycleHandler handler;

	public SearchCycleTask(SearchCycleHandler handler) {
		this.handler = handler;
	}

	@Override
	protected TaskResult<JSONObject> doInBackground(String... params) {
		TaskResult<JSONObject> result = new TaskResult<JSONObject>();

		try {
			// Only params[0], params[1] and params[8] are read, so at least nine arguments are
			// needed; fewer throws and is stored as an error.
			JSONObject cycleRoute = ApiConnection.getInstance().findCycle(params[0],
					params[1], params[8]);
			
			result.addResult(cycleRoute);
		} catch (NetworkException e) {
			result.addError(e);
		} catch (Exception e) {
			result.addError(e);
		}
		return result;
	}

	@Override
	protected void onPostExecute(TaskResult<JSONObject> obj) {
		handler.handle(obj);
	}


};
