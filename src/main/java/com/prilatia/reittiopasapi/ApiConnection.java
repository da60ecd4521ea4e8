/*
 * Builds query URLs for a public-transport web API, fetches each through EntityParser and turns
 * the reply into JSON, plus one XML feed of service warnings. getInstance hands out one shared
 * instance, and its constructor fixes the language code used for warnings. Every JSON method runs
 * the same three-attempt loop: build the URL with the current credential pair, fetch with a
 * timeout from getTimeOut, parse, and on failure move the static credential index on before
 * retrying. After the third failure it throws a NetworkException, or a plain Exception carrying
 * the server's text when that text reports a user input error.
 */
package com.prilatia.reittiopasapi;

import android.annotation.SuppressLint;
import android.text.Html;
import android.text.Spanned;

import com.prilatia.exceptions.PrilatiaMemoryException;
import com.prilatia.exceptions.NetworkException;
import com.prilatia.utilities.EntityParser;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@SuppressWarnings("deprecation")
public class ApiConnection {
	/**
	 * Created on the first getInstance call and then kept, so the language chosen in the
	 * constructor is not refreshed if the device locale changes later.
	 */
	private static ApiConnection instance = null;
	
	/**
	 * username[k] and pass[k] form one credential pair, so both arrays must keep the same length
	 * because one index reads both.
	 */
	private static String [] username = new String []{"YOUR_API_USER"};
	private static String []  pass = new String [] {"YOUR_API_PASSWORD"};
	/**
	 * Static and shared by all methods: a failed attempt in any method advances it modulo
	 * username.length, and the next request of any kind starts from that pair. With a single pair
	 * it always wraps back to 0.
	 */
	private static int identificationIndex = 0;
	String locale;
	
	public static ApiConnection getInstance(){
		if(instance == null) instance = new ApiConnection();
		return instance;
	}
	
	@SuppressLint("DefaultLocale")
	private ApiConnection(){
		// getDisplayLanguage names the language in the default locale's own language, e.g.
		// "English" becomes "english" and maps to "en", and "svenska" maps to "se"; every other
		// language falls back to "fi".
		locale  = Locale.getDefault().getDisplayLanguage();
		locale = locale.toLowerCase();
		if(locale.startsWith("en")) locale = "en";
		else if(locale .startsWith("sv")) locale = "se";
		else locale = "fi";
		
	}
	/**
	 * The loops pass 4-i with i running 3, 2, 1, so attempts 1, 2 and 3 get timeouts of 1, 0 and
	 * 0; only numTry 1 yields a nonzero square.
	 */
	private static int getTimeOut(int numTry){
		if(numTry>=2) return 0;
		else return numTry*numTry;
	}
	
	/**
	 * Geocodes free text: the address is URL-encoded into the key parameter and each element of
	 * the returned JSON array is copied into the list.
	 */
	public  ArrayList<JSONObject> adressTranslate(String address) throws Exception{
		ArrayList<JSONObject> locations = new ArrayList<JSONObject>();
		String result = "";
		
		
		for(int i = 3;i>0;i--){
			try{		
			// The base URL is read from the api.url system property on every attempt, with the
			// public endpoint as default; coordinates go in and out as EPSG:4326.
			String feedURL = System.getProperty("api.url", "http://api.publictransport.tampere.fi/prod/")+"?request=geocode";
			feedURL += "&key="+URLEncoder.encode(address, "UTF-8");
			feedURL +="&user="+ username[identificationIndex] +"&pass="+  pass[identificationIndex];
			feedURL += "&epsg_in=4326&epsg_out=4326";
			
			result = EntityParser.resultFromEntity(feedURL, getTimeOut(4-i));
			// An empty body becomes an empty array, so the parse succeeds and the caller gets an
			// empty list rather than an error.
			if(result.length()==0) result = "[]";
			JSONArray jArray = new JSONArray(result);
			for(int a = 0; a < jArray.length(); a++) {
		        JSONObject jObject = jArray.getJSONObject(a);
		        locations.add(jObject);
			}
			// This break is the only success exit; without it the request would run again.
			break;
			}catch(PrilatiaMemoryException e){
				throw e;
			}catch (Exception ex) {
				// Only the third failure is reported. result holds the last body received, so an
				// HTML reply containing "User input error" is stripped of markup by Html.fromHtml
				// and becomes the exception message; any other failure, such as a failed fetch or
				// malformed JSON, becomes a NetworkException.
				if(i==1){
					if(result.contains("User input error")){
						Spanned sp = Html.fromHtml(result);
						throw new Exception(sp.toString());
					}
					else
						throw new NetworkException();
				}
				// Move to the next credential pair before retrying, wrapping at the end of the
				// array.
				identificationIndex++;
				identificationIndex%=username.length;
				// Objects added before a parse error are dropped so the retry does not append
				// duplicates.
				locations.clear();
			}

			
		}
		return locations;
	}
	
	/**
	 * Plans a journey and returns the JSON array as sent, requested with show=5 and detail=full.
	 * Only transportsType is URL-encoded here; the other arguments are appended as given, so they
	 * must already be valid in a query string.
	 */
	public JSONArray findRoute(String oLoc, String dLoc,String date, String time, String timeType,String walkingSpeed, String optimize,String transportsType) throws Exception{
		String result = "";
		JSONArray ret = null;
		for(int i = 3;i>0;i--){
			try {
				
				String feedURL = System.getProperty("api.url", "http://api.publictransport.tampere.fi/prod/")+"?request=route";
				feedURL += "&user="+ username[identificationIndex] +"&pass="+  pass[identificationIndex];
				feedURL += "&from="+oLoc;
				feedURL += "&to="+dLoc;
				feedURL += "&date="+date;
				feedURL += "&time="+time;
				feedURL += "&timetype="+timeType;
				feedURL += "&optimize="+optimize;
				feedURL += "&walk_speed="+walkingSpeed;
				feedURL += "&transport_types="+URLEncoder.encode(transportsType, "UTF-8");
				feedURL += "&show=5";
				feedURL += "&epsg_in=4326&epsg_out=4326&detail=full";
				result = EntityParser.resultFromEntity(feedURL, getTimeOut(4-i));
				
				if(result.length()==0) result = "[]";
				ret = new JSONArray(result);
				
				
				
				break;

			} catch(PrilatiaMemoryException e){
				throw e;
			}catch (Exception ex) {
				if(i==1){
					if(result.contains("User input error")){
						Spanned sp = Html.fromHtml(result);
						throw new Exception(sp.toString());
					}
					else
						throw new NetworkException();
				}
				identificationIndex++;
				identificationIndex%=username.length;
			}

			
		}
		
		// ret is returned only after a successful parse, because a failed last attempt throws
		// instead of leaving the loop.
		return ret;
	}
	
	
	/**
	 * Reverse geocoding of a URL-encoded coordinate, with the same retry and empty-reply rules as
	 * adressTranslate.
	 */
	public ArrayList<JSONObject> locationTranslate(String coord) throws Exception{
		ArrayList<JSONObject> locations = new ArrayList<JSONObject>();
		String result = "";
		
		
		for(int i = 3;i>0;i--){
			try{		
			String feedURL = System.getProperty("api.url", "http://api.publictransport.tampere.fi/prod/")+"?request=reverse_geocode";
			feedURL += "&coordinate="+URLEncoder.encode(coord, "UTF-8");
			feedURL +="&user="+ username[identificationIndex] +"&pass="+  pass[identificationIndex];
			feedURL += "&epsg_in=4326&epsg_out=4326";
			
			result = EntityParser.resultFromEntity(feedURL, getTimeOut(4-i));
			if(result.length()==0) result = "[]";
			JSONArray jArray = new JSONArray(result);
			for(int a = 0; a < jArray.length(); a++) {
		        JSONObject jObject = jArray.getJSONObject(a);
		        locations.add(jObject);
			}
			break;
			}catch(PrilatiaMemoryException e){
				throw e;
			}catch (Exception ex) {
				if(i==1){
					if(result.contains("User input error")){
						Spanned sp = Html.fromHtml(result);
						throw new Exception(sp.toString());
					}
					else
						throw new NetworkException();
				}
				identificationIndex++;
				identificationIndex%=username.length;
				locations.clear();
			}

			
		}
		return locations;
	}
	
	
	/**
	 * Cycling route from locStart to locEnd with the given profile, all URL-encoded; the reply is
	 * one JSON object, and an empty body yields an empty object.
	 */
	public JSONObject findCycle(String locStart,String locEnd,String type ) throws Exception{
		String result = "";
		
		
		for(int i = 3;i>0;i--){
			try{		
			String feedURL = System.getProperty("api.url", "http://api.publictransport.tampere.fi/prod/")+"?request=cycling";
			feedURL += "&from="+URLEncoder.encode(locStart, "UTF-8");
			feedURL += "&to="+URLEncoder.encode(locEnd, "UTF-8");
			feedURL += "&profile="+URLEncoder.encode(type, "UTF-8");
			feedURL +="&user="+ username[identificationIndex] +"&pass="+  pass[identificationIndex];
			feedURL += "&epsg_in=4326&epsg_out=4326";
			
			result = EntityParser.resultFromEntity(feedURL, getTimeOut(4-i));
			if(result.length()==0) result = "{}";
			JSONObject obj = new JSONObject(result);
			return obj;
			}catch(PrilatiaMemoryException e){
				throw e;
			}catch (Exception ex) {
				if(i==1){
					if(result.contains("User input error")){
						Spanned sp = Html.fromHtml(result);
						throw new Exception(sp.toString());
					}
					else
						throw new NetworkException();
				}
				identificationIndex++;
				identificationIndex%=username.length;
			}

			
		}
		return null;
	}


	
	/**
	 * Returns the root element of the parsed warnings XML for the constructor's language code.
	 * Like the JSON calls it tries three times, but it leaves the credential index alone and turns
	 * any failure into a NetworkException on the third try.
	 */
	public Element getWarnings() throws NetworkException
	{
		for(int k=3;k>0;k--){
			try{
				// The base comes from the warnings.url system property when set, and the language
				// code is appended after it.
				String feedURL = System.getProperty("warnings.url", "http://www.poikkeusinfo.fi/xml/v2/")+URLEncoder.encode(locale, "UTF-8"); //fi, en, se
				InputStream stream = EntityParser.streamFromEntity(feedURL);
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(stream);
				return doc.getDocumentElement();
			}catch (Exception e) {
				if(k==1)
					throw new NetworkException();
			}	
		}
		return null;
	}
	
	/**
	 * Looks up a stop by its URL-encoded code; time and date are appended unencoded.
	 */
	public ArrayList<JSONObject> stopInformation( String stopCode, String time, String date) throws Exception{
		ArrayList<JSONObject> locations = new ArrayList<JSONObject>();
		String result = "";
		
		for(int i = 3;i>0;i--){
			try{		
			String feedURL = System.getProperty("api.url", "http://api.publictransport.tampere.fi/prod/")+"?request=stop";
			feedURL += "&code="+URLEncoder.encode(stopCode, "UTF-8");
			feedURL+="&time="+ time;
			feedURL +="&date="+ date;
			feedURL +="&user="+ username[identificationIndex] +"&pass="+  pass[identificationIndex];
			feedURL += "&epsg_in=4326&epsg_out=4326";
			
			result = EntityParser.resultFromEntity(feedURL, getTimeOut(4-i));
			if(result.length()==0) result = "[]";
			JSONArray jArray = new JSONArray(result);
			for(int a = 0; a < jArray.length(); a++) {
		        JSONObject jObject = jArray.getJSONObject(a);
		        locations.add(jObject);
			}
			break;
			}catch(PrilatiaMemoryException e){
				throw e;
			}
			catch (Exception ex) {
				if(i==1){
					if(result.contains("User input error")){
						Spanned sp = Html.fromHtml(result);
						throw new Exception(sp.toString());
					}
					else
						throw new NetworkException();
				}
				identificationIndex++;
				identificationIndex%=username.length;
				locations.clear();
			}

			
		}
		return locations;
	}
	
	
	public  ArrayList<JSONObject> lineInformation(String query) throws Exception{
		
		
		ArrayList<JSONObject> lines = new ArrayList<JSONObject>();
		String result = "";
		
		
		for(int i = 3;i>0;i--){
			try{		
				String feedURL = System.getProperty("api.url", "http://api.publictransport.tampere.fi/prod/")+"?request=lines";
			feedURL += "&query="+URLEncoder.encode(query, "UTF-8");
			feedURL +="&user="+ username[identificationIndex] +"&pass="+  pass[identificationIndex];
			feedURL += "&epsg_in=4326&epsg_out=4326";
		
			result = EntityParser.resultFromEntity(feedURL, getTimeOut(4-i));
			if(result.length()==0) result = "[]";
			JSONArray jArray = new JSONArray(result);
			for(int a = 0; a < jArray.length(); a++) {
		        JSONObject jObject = jArray.getJSONObject(a);
		        lines.add(jObject);
			}
			break;
			}catch(PrilatiaMemoryException e){
				throw e;
			}catch (Exception ex) {
				if(i==1){
					if(result.contains("User input error")){
						Spanned sp = Html.fromHtml(result);
						throw new Exception(sp.toString());
					}
					else
						throw new NetworkException();
				}
				identificationIndex++;
				identificationIndex%=username.length;
				lines.clear();
			}

			
		}
		return lines;
	}
	
	/**
	 * Lists stops around a URL-encoded centre coordinate, with fixed limit and diameter
	 * parameters.
	 */
	public  ArrayList<JSONObject> stopArea(String coord) throws Exception{
		ArrayList<JSONObject> stops = new ArrayList<JSONObject>();
		String result = "";
		
		
		for(int i = 3;i>0;i--){
			try{		
			String feedURL = System.getProperty("api.url", "http://api.publictransport.tampere.fi/prod/")+"?request=stops_area";
			feedURL += "&center_coordinate="+URLEncoder.encode(coord, "UTF-8");
			feedURL +="&user="+ username[identificationIndex] +"&pass="+  pass[identificationIndex];
			feedURL += "&limit=0&diameter=5000&epsg_in=4326&epsg_out=4326";
			
			result = EntityParser.resultFromEntity(feedURL, getTimeOut(4-i));
			if(result.length()==0) result = "[]";
			JSONArray jArray = new JSONArray(result);
			for(int a = 0; a < jArray.length(); a++) {
		        JSONObject jObject = jArray.getJSONObject(a);
		        stops.add(jObject);
			}
			break;
			}catch(PrilatiaMemoryException e){
				throw e;
			}catch (Exception ex) {
				if(i==1){
					if(result.contains("User input error")){
						Spanned sp = Html.fromHtml(result);
						throw new Exception(sp.toString());
					}
					else
						throw new NetworkException();
				}
				identificationIndex++;
				identificationIndex%=username.length;
				stops.clear();
			}

			
		}
		return stops;
	}


}
