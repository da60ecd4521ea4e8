/*
 * Holds search results, the list of routes and a separate cycle route, as JSON while serializing
 * only their string forms. Setters keep object and string in step. Getters reparse the string
 * lazily when the object is missing, as it is after readObject.
 */
package com.prilatia.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResults implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public static String SEARCH_RESULTS_KEY = "SearchRes";
	
	private JSONArray routes;
	private JSONObject cycleRoute;

	private String routesStr, cycleRouteStr;
	
	public JSONArray getRoutes() {
		// On a parse failure the trace is printed and null is returned, and the parse is retried
		// on the next call.
		if(routesStr != null && routes == null) {
			try {
				routes = new JSONArray(routesStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return routes;
	}

	public void setRoutes(JSONArray routes) {
		if(routes != null) {
			routesStr = routes.toString();
		} else {
			routesStr = null;
		}
		this.routes = routes;
	}

	public JSONObject getCycleRoute() {
		if(cycleRouteStr != null && cycleRoute == null) {
			try {
				cycleRoute = new JSONObject(cycleRouteStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return cycleRoute;
	}

	public void setCycleRoute(JSONObject cycleRoute) {
		if(cycleRoute != null) {
			cycleRouteStr = cycleRoute.toString();
		} else {
			cycleRouteStr = null;
		}
		this.cycleRoute = cycleRoute;
	}
	
	/**
	 * Write and read order has to stay identical: the routes string first, then the cycle route
	 * string.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(routesStr);
		out.writeObject(cycleRouteStr);
	}
    
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		routesStr = (String) in.readObject();
		cycleRouteStr = (String) in.readObject();
	}
}
