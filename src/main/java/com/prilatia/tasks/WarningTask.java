/*
 * Retrieves the current warnings as an XML element from ApiConnection on a background thread and
 * passes them to the handler on the UI thread; the arguments given to execute are not read.
 */
package com.prilatia.tasks;

import android.os.AsyncTask;

import com.prilatia.exceptions.NetworkException;
import com.prilatia.reittiopasapi.ApiConnection;

import org.w3c.dom.Element;

public class WarningTask extends AsyncTask<String, Void, TaskResult<Element>> {
	public interface WarningTaskHandler {
		public void handle(TaskResult<Element> result);
	}
	WarningTaskHandler handler;

	public WarningTask(WarningTaskHandler warningTaskHandler) {
		this.handler = warningTaskHandler;
	}

	@Override
	protected TaskResult<Element> doInBackground(String... params) {
		TaskResult<Element> result = new TaskResult<Element>();

		// Every exception is caught and stored, so the handler still gets a result object when the
		// call fails.
		try {
			Element warnings = ApiConnection.getInstance().getWarnings();
			
			result.addResult(warnings);
		} catch (NetworkException e) {
			result.addError(e);
		} catch (Exception e) {
			result.addError(e);
		}
		return result;
	}

	@Override
	protected void onPostExecute(TaskResult<Element> obj) {
		handler.handle(obj);
	}


};
