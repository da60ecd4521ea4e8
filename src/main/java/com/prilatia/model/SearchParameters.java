/*
 * Holds one route search's inputs and carries them through Java serialization. Each endpoint
 * setter stores both the JSONObject and its string form. writeObject and readObject move only
 * strings plus the int set, and getFrom/getTo rebuild the objects lazily from those strings.
 * getParamsArr flattens the fields into a fixed positional array, and
 * SearchParamsToAddressSearchArray appends kind/value pairs for the endpoints.
 */
package com.prilatia.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores route search parameters
 */
public class SearchParameters implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public static String SEARCH_PARAMETERS_KEY = "SearchParams";
	
	private int set = 0;
	
	/**
	 * The parsed endpoints act as a cache of fromStr/toStr. They are not written by writeObject,
	 * so they are null after deserialization until a getter parses them.
	 */
	private JSONObject from, to;
	private String date;
	private String time;
	private String timeType;
	private String routeType;
	private String optimize;
	private String transportTypes;
	private String walkingSpeed;
	
	private String fromStr, toStr;
	
	private String onlyNameFrom, onlyNameTo;
	
	public JSONObject getFrom(){
		// Parses only when a string exists and no object is cached. On a parse failure the trace
		// is printed and null is returned, and the next call tries again.
		if(fromStr != null && from == null){
			try {
				from = new JSONObject(fromStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return from;
	}
	
	/**
	 * Both forms are updated together so the string written by serialization matches the object.
	 * Passing null clears both.
	 */
	public void setFrom(JSONObject jsonObject){
		if(jsonObject != null){
			fromStr = jsonObject.toString();
		} else {
			fromStr = null;
		}
		this.from = jsonObject;
	}
	
	public JSONObject getTo() {
		if(toStr != null && to == null) {
			try {
				to = new JSONObject(toStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return to;
	}
	
	public void setTo(JSONObject jsonObject){
		if(jsonObject != null){
			toStr = jsonObject.toString();
		} else {
			toStr = null;
		}
		this.to = jsonObject;
	}
	
	public String getDate(){
		return date;
	}
	
	public void setDate(String date){
		this.date = date;
	}
	
	public String getTime(){
		return time;
	}
	
	public void setTime(String time){
		this.time = time;
	}
	
	public String getTimeType(){
		return timeType;
	}
	
	public void setTimeType(String timeType) {
		this.timeType = timeType;
	}
	
	public String getWalkingSpeed() {
		return walkingSpeed;
	}
	
	public void setWalkingSpeed(String walkingSpeed) {
		this.walkingSpeed = walkingSpeed;
	}
	
	public String getRouteType(){
		return routeType;
	}
	
	public void setRouteType(String routeType){
		this.routeType = routeType;
	}
	
	public String getOptimize() {
		return optimize;
	}
	
	public void setOptimize(String optimize){
		this.optimize = optimize;
	}
	
	public String getTransportTypes() {
		return transportTypes;
	}
	
	public void setTransportTypes(String transportTypes){
		this.transportTypes = transportTypes;
	}
	
	/**
	 * Positions are fixed: 0 and 1 hold the endpoint coordinates, then date, time, timeType,
	 * walkingSpeed, optimize, transportTypes and cycleType. routeType, the names and set are not
	 * included. Each endpoint prefers "wgs_coords" over "coords", and getString throws
	 * JSONException if neither key exists.
	 */
	public String[] getParamsArr() throws JSONException{
		String[] arr = new String[9];
		
		arr[0] = getFrom().has("wgs_coords") ? getFrom().getString("wgs_coords") : getFrom().getString("coords");
		arr[1] = getTo().has("wgs_coords") ? getTo().getString("wgs_coords") : getTo().getString("coords");
		arr[2] = date;
		arr[3] = time;
		arr[4] = timeType;
		arr[5] = walkingSpeed;
		arr[6] = optimize;
		arr[7] = transportTypes;
		arr[8] = cycleType;
		
		return arr;
	}
	
	public int getSet() {
		return set;
	}
	
	public void setSet(int set){
		this.set = set;
	}

	public String getOnlyNameFrom() {
		return onlyNameFrom;
	}

	public void setOnlyNameFrom(String onlyNameFrom) {
		this.onlyNameFrom = onlyNameFrom;
	}

	public String getOnlyNameTo() {
		return onlyNameTo;
	}

	public void setOnlyNameTo(String onlyNameTo) {
		this.onlyNameTo = onlyNameTo;
	}
	
	/**
	 * Appends two entries per endpoint, a kind and a value. With no endpoint object the given
	 * address text is added as ("address", text), and an object with a "mylocation" key adds
	 * ("location", its coords). Any other object appends nothing, so ret gains 0, 2 or 4 entries.
	 */
	public void SearchParamsToAddressSearchArray(ArrayList<String> ret, String fromAddress, String toAddress) throws JSONException{
		if(getFrom() == null){
			ret.add("address");
			ret.add(fromAddress);
		} else if(getFrom().has("mylocation")){
			ret.add("location");
			ret.add(getFrom().getString("coords"));
		}

		if(getTo() == null){
			ret.add("address");
			ret.add(toAddress);
		} else if(getTo().has("mylocation")){
			ret.add("location");
			ret.add(getTo().getString("coords"));
		}
	}

	public void setCycleType(String cycleType) {
		this.cycleType = cycleType;
	}
	
	public String getCycleType() {
		return cycleType;
	}
	
	/**
	 * Declared here but written and read last in the serialization stream, after set.
	 */
	private String cycleType;
	
	/* SERIALIZATION */
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		// This field order defines the stream format and has to match readObject exactly,
		// including writeInt for set at the same position. A new field goes at the end of both
		// methods.
		out.writeObject(fromStr);
		out.writeObject(toStr);
		out.writeObject(date);
		out.writeObject(time);
		out.writeObject(timeType);
		out.writeObject(walkingSpeed);
		out.writeObject(routeType);
		out.writeObject(optimize);
		out.writeObject(transportTypes);
		out.writeObject(onlyNameFrom);
		out.writeObject(onlyNameTo);
		out.writeInt(set);
		out.writeObject(cycleType);
	}
    
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		fromStr = (String) in.readObject();
		toStr = (String) in.readObject();
		date = (String) in.readObject();
		time = (String) in.readObject();
		timeType = (String) in.readObject();
		walkingSpeed = (String) in.readObject();
		routeType = (String) in.readObject();
		optimize = (String) in.readObject();
		transportTypes = (String) in.readObject();
		onlyNameFrom = (String) in.readObject();
		onlyNameTo = (String) in.readObject();
		set = in.readInt();
		cycleType = (String) in.readObject();
	}
}
