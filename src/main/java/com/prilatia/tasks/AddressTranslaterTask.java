/*
 * Translates one or more addresses or locations into lists of JSON results on a background thread,
 * then gives the collected TaskResult to the handler on the UI thread. Each pair of arguments gets
 * its own ApiConnection call, and a failure in one pair is recorded as an error while the
 * remaining pairs still run.
 */
package com.prilatia.tasks;

import android.os.AsyncTask;

import com.prilatia.exceptions.NetworkException;
import com.prilatia.reittiopasapi.ApiConnection;

import java.util.ArrayList;

import org.json.JSONObject;

public class AddressTranslaterTask extends
	AsyncTask<String, Void, TaskResult<ArrayList<JSONObject>> > {

	public interface AddressTranslaterHandler {
		public void handle(TaskResult<ArrayList<JSONObject>> result);
	}
	AddressTranslaterHandler handler;

	public AddressTranslaterTask(AddressTranslaterHandler handler){
		this.handler = handler;
	}

	@Override
	protected TaskResult<ArrayList<JSONObject>> doInBackground(String... params) {
		TaskResult<ArrayList<JSONObject>> result = new TaskResult<ArrayList<JSONObject>>();

		// params come in pairs: type ("address" or location) followed by the value to translate
		for(int i = 0; i < params.length; i += 2) {
			try {
				// Any type other than exactly "address" goes to locationTranslate; an odd argument
				// count makes params[i + 1] throw, which is stored as an error.
				if(params[i].equals("address")) {
					ArrayList<JSONObject> adressTranslate = ApiConnection.getInstance().adressTranslate(params[i + 1]);
					result.addResult(adressTranslate);
				}
				else {
					ArrayList<JSONObject> locationTranslate = ApiConnection.getInstance().locationTranslate(params[i + 1]);
					result.addResult(locationTranslate);
				}
			} catch (NetworkException e) {
				result.addError(e);
			}
			catch (Exception e) {
				result.addError(e);
			}

			// Cancellation is checked only between pairs, so the pair in progress still finishes.
			if(isCancelled()) break;
		}

		return result;
	}

	@Override
	protected void onPostExecute(TaskResult<ArrayList<JSONObject>> obj) {
		handler.handle(obj);
	}

}
