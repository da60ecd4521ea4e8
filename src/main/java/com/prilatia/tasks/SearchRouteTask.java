/*
 * Runs a route search through ApiConnection.findRoute off the UI thread and returns the resulting
 * JSON array to the handler inside a TaskResult.
 */
package com.prilatia.tasks;

import android.os.AsyncTask;

import com.prilatia.exceptions.NetworkException;
import com.prilatia.reittiopasapi.ApiConnection;

import org.json.JSONArray;

public class SearchRouteTask extends AsyncTask<String, Void, TaskResult<JSONArray>> {
	public interface SearchRouteHandler {
		public void handle(TaskResult<JSONArray> result);
	}
	SearchRouteHandler handler;

	public SearchRouteTask(SearchRouteHandler handler) {
		this.handler = handler;
	}

	@Override
	protected TaskResult<JSONArray> doInBackground(String... params) {
		TaskResult<JSONArray> result = new TaskResult<JSONArray>();

		try {
			// The first eight arguments are passed through in order; with fewer, the array access
			// throws and the handler receives an error instead of a result.
			JSONArray findRoute = ApiConnection.getInstance().findRoute(params[0],
					params[1], params[2], params[3], params[4], params[5], params[6],
					params[7]);
			
			result.addResult(findRoute);
		} catch (NetworkException e) {
			result.addError(e);
		} catch (Exception e) {
			result.addError(e);
		}
		return result;
	}

	@Override
	protected void onPostExecute(TaskResult<JSONArray> obj) {
		handler.handle(obj);
	}


};
