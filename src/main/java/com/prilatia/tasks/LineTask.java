/*
 * Fetches line information for the single identifier in params[0] off the UI thread and delivers
 * it to the handler wrapped in a TaskResult.
 */
package com.prilatia.tasks;

import android.os.AsyncTask;

import com.prilatia.exceptions.NetworkException;
import com.prilatia.reittiopasapi.ApiConnection;

import java.util.ArrayList;

import org.json.JSONObject;

public class LineTask extends AsyncTask<String, Void, TaskResult<ArrayList<JSONObject>>>{
	public interface LineTaskHandler {
		public void handle(TaskResult<ArrayList<JSONObject>> obj);
	}
	LineTaskHandler handler;

	public LineTask(LineTaskHandler handler) {
		this.handler = handler;
	}

	@Override
	protected TaskResult<ArrayList<JSONObject>> doInBackground(String... params) {
		TaskResult<ArrayList<JSONObject>> result = new TaskResult<ArrayList<JSONObject>>();

		// Both catch branches record the exception the same way, so the handler sees either one
		// result or one error, never both.
		try {
			ArrayList<JSONObject> lines = ApiConnection.getInstance().lineInformation(params[0]);

			result.addResult(lines);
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
