/*
 * An Android activity that puts a Google map on screen and reads the int "index" intent extra to
 * pick what to show: one journey's legs, a cycle route, a single point, a transit line, or just
 * the user's location. A pick-a-place mode is also offered. The drawing methods fill the shared
 * bounds builder, and the first camera change fits the view to it once. After that, camera changes
 * are forwarded to live traffic. A long press drops a marker and resolves its address in the
 * background. Tapping an info window then returns that place as origin or destination, or opens
 * stop details for markers recorded in stopsMarkerObject.
 */
package com.fenvario;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.prilatia.model.CoordinationConverter;
import com.prilatia.model.JSONHandler;
import com.prilatia.model.RouteInformation;
import com.prilatia.model.SearchParameters;
import com.prilatia.model.SearchResults;
import com.prilatia.reittiopasapi.Locator;
import com.prilatia.tasks.AddressTranslaterTask;
import com.prilatia.tasks.LiveTraffic;
import com.prilatia.tasks.StopsOnMap;
import com.prilatia.tasks.TaskResult;
import com.prilatia.utilities.AdHandler;
import com.prilatia.utilities.GUIHelper;
import com.welsavan.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This view shows route on map.
 */
public class RouteMapView extends ThemeActivity {
	/**
	 * Map handle; stays null when the fragment gives no map or the stored "map" preference is
	 * "openstreet", and onCreate then finishes the activity.
	 */
	GoogleMap gMap;
	public SearchResults res;
	public SearchParameters params;
	/**
	 * Bounds of every drawn point, filled by whichever draw method ran; it stays null for the
	 * EMPTY and POINT modes, so the first camera change has nothing to fit.
	 */
	LatLngBounds.Builder builder;
	/**
	 * Marker dropped by the latest long press; longClickObj holds its resolved address and stays
	 * null until the lookup succeeds, so an unresolved marker cannot be chosen.
	 */
	Marker				 longClickMarker = null;
	JSONObject			longClickObj = null;
	/**
	 * Links each stop marker to the JSON it was built from, so an info-window tap can look up the
	 * stop code.
	 */
	HashMap<Marker, JSONObject> stopsMarkerObject = new HashMap<Marker, JSONObject>();
	LiveTraffic liveTraffic = null;
	StopsOnMap stopsOnMap = null;
	/**
	 * Tells the info-window handler where a picked place goes, compared with
	 * SearchActivity.SET_FROM and SET_TO; 0 unless the caller passed "from_to".
	 */
	int from_to = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_view);
		
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setCustomView(R.layout.map_bar);
		
		// add ad if ad should be shown
		AdHandler.addAd(this,1);
		
		// add map type modifier button
		ImageButton mapType = (ImageButton) getSupportActionBar().getCustomView().findViewById(R.id.menu_map_options);
		mapType.setOnClickListener(new TypeListener());
		
		// add overlay modifier button
		ImageButton overlay = (ImageButton) getSupportActionBar().getCustomView().findViewById(R.id.overlay_map_options);
		overlay.setOnClickListener(new OverlayListener());
		
		// add back action button to top
		ImageButton back = (ImageButton) getSupportActionBar().getCustomView().findViewById(R.id.menu_map_back);
		back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onBackPressed();
				
			}});
		
		// obtain map handler from fragment
		gMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		if(gMap!=null)
			gMap.getUiSettings().setMapToolbarEnabled(false);
		
		// drop the map if OpenStreetMap is preferred instead
		try{
			// Any failure reading the preference is swallowed, so the Google map stays in use.
			SharedPreferences sharedPrefs = getSharedPreferences(
					".bussittampere", Context.MODE_PRIVATE);
			String theme = sharedPrefs.getString("map","default");
			
			if(theme.equals("openstreet"))
				gMap = null;
		}
		catch(Exception e){}

		// if map not available, close this window
		if(gMap!=null){
			// From here on gMap is non-null for the whole branch; the else branch closes the
			// activity right away.
			gMap.setMyLocationEnabled(true);
			// if index is specified, show bus route, 
			// if -1 show cycle route
			// if -2 show current location
			// if -3 show single point
			// if -4 show bus line, this takes bus line json -object
			int choice = (Integer) getIntent().getSerializableExtra("index");
			if(choice >= 0){
				res = (SearchResults)getIntent().getSerializableExtra(SearchResults.SEARCH_RESULTS_KEY);
				params = (SearchParameters)getIntent().getSerializableExtra(SearchParameters.SEARCH_PARAMETERS_KEY);
				busRouteDraw(choice);
			}
			else if(choice == RouteInformation.CYCLE){
				res = (SearchResults)getIntent().getSerializableExtra(SearchResults.SEARCH_RESULTS_KEY);
				cycleRouteDraw();
			}
			else if(choice == RouteInformation.EMPTY){	
				// try to determine which of the points (from or to) we should be
				// returning selected location to
				try{
					// Optional extra; if it is absent or not an Integer, from_to keeps 0 and an
					// info-window tap opens the location chooser instead.
					from_to = (Integer)getIntent().getSerializableExtra("from_to");
				}
				catch(Exception e){}
				
				// try default location, if no location is got from  either network or gps
				LocationManager l = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
				Location last = Locator.getLastKnowLocation(l);
				// Fixed fallback centre, replaced by the last known device fix when Locator finds
				// one; the camera is then placed at zoom 12.
				LatLng pos = new LatLng(61.4987, 23.7610);
				if(last!=null)
					pos = new LatLng(last.getLatitude(), last.getLongitude());
				CameraUpdate cu = CameraUpdateFactory.newCameraPosition(new CameraPosition(pos, 12, 0, 0));
				gMap.moveCamera(cu);
			}
			else if(choice == RouteInformation.POINT){
				String obj = (String) getIntent().getSerializableExtra("point");
				try{
					JSONObject jobj= new JSONObject(obj);
					String coords = "";
					if(jobj.has("wgs_coords"))
						coords = jobj.getString("wgs_coords");
					else
						coords = jobj.getString("coords");
					
						
					// The coordinate string is "x,y" with x as longitude and y as latitude, hence
					// LatLng(y,x); "24.5,60.1" gives latitude 60.1, longitude 24.5.
					String parts[] = coords.split(",");
					double x = Double.parseDouble(parts[0]);
					double y = Double.parseDouble(parts[1]);
					LatLng pos = new LatLng(y,x);
			        MarkerOptions mo = new MarkerOptions().position(pos).title(JSONHandler.getProperStopName(jobj));
			        
			        // add shortened stop code as snippet, if available
			        if(jobj.has("details") && jobj.getJSONObject("details").has("shortCode")){
			        	// The short code is looked up under three keys in this order:
			        	// details.shortCode, then shortCode, then code_short. It becomes a snippet
			        	// like " (1234)" only when it is non-empty.
			        	String  shortcode = jobj.getJSONObject("details").getString("shortCode");
			        	
			        	if(shortcode!=null && shortcode.length()>0)
			        		mo.snippet(" ("+shortcode+")");				        		
			        }
			        else if(jobj.has("shortCode")){
			        	String  shortcode = jobj.getString("shortCode");
			        	
			        	if(shortcode!=null && shortcode.length()>0)
			        		mo.snippet(" ("+shortcode+")");				        		
			        }
			        else if(jobj.has("code_short")){
						String  shortcode = jobj.getString("code_short");
			        	
			        	if(shortcode!=null && shortcode.length()>0)
			        		mo.snippet(" ("+shortcode+")");				        		
			        }
			        		    
			        
			        // add marker to map, link object and marker together,
			        // center map to point, and show marker
					Marker m = gMap.addMarker(mo);
					// Registering the marker lets a tap on its info window open the stop's
					// details.
					stopsMarkerObject.put(m, jobj);
					m.showInfoWindow();
			        
					CameraUpdate cu = CameraUpdateFactory.newCameraPosition(new CameraPosition(pos, 12, 0, 0));
					gMap.moveCamera(cu);
					
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
			else if(choice == RouteInformation.LINE){
				String obj = (String) getIntent().getSerializableExtra("line");
				try{
					JSONObject line = new JSONObject(obj);
					busLineDraw(line);
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
			
			
			// Fitting waits for the first camera change because newLatLngBounds needs the map view
			// to have a size.
			gMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

                @Override
                public void onCameraChange(CameraPosition position) {
                	try {
        				// build() throws IllegalStateException when nothing was included, and a
        				// null builder throws too; either way the catch leaves the camera as set
        				// above.
        				LatLngBounds bounds = builder.build();
        				int padding = 20; // offset from edges of the map in pixels
        				CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        				gMap.moveCamera(cu);
        				
        			} catch (Exception e) {
        				e.printStackTrace();
        			}
                	
                	// Replacing itself means the fit-to-bounds happens once, and later moves only
                	// reach live traffic and stops handling.
                	gMap.setOnCameraChangeListener(new MapCameraChanged()); // sets that camera changes end up here
                }
            });
			
			gMap.setOnMapLongClickListener(new LongPressListener());
			// A plain tap discards the pending long-press marker and its address. Any lookup still
			// running for it is then ignored by AddressOnMapImp.
			gMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				
				@Override
				public void onMapClick(LatLng point) {
					if(longClickMarker!=null){
						longClickMarker.remove();
						longClickMarker = null;
						longClickObj = null;
					}
				}
			});
			
			gMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				
				@Override
				public boolean onMarkerClick(Marker marker) {
					marker.showInfoWindow();
					// Returning false keeps the map's default marker behaviour, which also centres
					// on the marker.
					return false;
				}
			});
			gMap.setOnInfoWindowClickListener(new MapInfoWindowClicked());

		}
		else {
			finish();
		}
	}
	
	/**
	 * If this window was called for result, check whether value
	 * is other than 0 (meaning that user did make a selection
	 * rather than press back)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The only activity started from here is StopInformationView; any non-cancelled result it
		// gives is passed on to this activity's caller, and this window closes.
		if(resultCode!=RESULT_CANCELED){
			setResult(resultCode,data);
			finish();
		}
		else if(gMap == null){
			finish();
		}
	}

	/**
	 * Start analytics counters
	 */
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	/**
	 * Stop analytics counters
	 */
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	/**
	 * On pressing back button, finish this window
	 */
	@Override
	public void onBackPressed(){
		// super.onBackPressed already finishes the activity, so finish runs twice; stopLiveTraffic
		// nulls its field, so the second call does nothing.
		super.onBackPressed();
		finish();
	}
	
	/**
	 * Stop active services before finishing
	 */
	@Override
	public void finish(){
		// Live traffic is stopped before every finish, whatever route led here: back, a forwarded
		// result or a missing map.
		stopLiveTraffic();
		super.finish();
	}
	
	public void stopLiveTraffic(){
		// Nulling the field makes this safe to call repeatedly, and it is also how the overlay
		// dialog tells that traffic is off.
		if(liveTraffic!=null){
			liveTraffic.stop();
			liveTraffic = null;
		}    	 
	}
	
	public void startLiveTraffic(){
    	// The running instance is kept in liveTraffic so camera changes, the overlay toggle and
    	// finish can reach it.
    	liveTraffic = LiveTraffic.getInstance(gMap,this);
    	 liveTraffic.start();
	}
	
	protected void startStopsOnMap(){
		
	}
	
	protected void stopStopsOnMap(){
		
	}
	
	@Override
	public void onUserLeaveHint(){
		// Leaving through the home key or a similar user action also stops live traffic, but
		// nothing restarts it on return.
		stopLiveTraffic();
		super.onUserLeaveHint();
	}
	
	/**
	 * Draw cycle route to map
	 */
	public void cycleRouteDraw(){
		// get results
		try{
			// A null route leaves the builder empty, so nothing is fitted; JSON or number errors
			// stop drawing at the failing path, and earlier paths stay on the map.
			JSONObject route = res.getCycleRoute();
			
			// if route exists
			builder =  new LatLngBounds.Builder();
			if(route!=null){
				
				// iterate through paths and points, output circle on route's start and end points
				JSONArray paths = route.getJSONArray("path");
				for(int i=0; i< paths.length(); i++){
					JSONObject path = paths.getJSONObject(i);
					JSONArray points = path.getJSONArray("points");
										
					ArrayList<LatLng> temp = new ArrayList<LatLng>();
					for(int k=0; k< points.length(); k++){
						JSONObject point = points.getJSONObject(k);
						double x = Double.parseDouble(point.getString("x"));
						double y = Double.parseDouble(point.getString("y"));
						
						// Holds latitude then longitude, swapping the x and y fields; x is
						// longitude.
						double wPoint[] = {y,x};
						
						// Only two markers are added: the first point of the first path and the
						// last point of the last path. With one path of one point, both tests hit
						// the same point, and it gets a marker once.
						if((k==0 && i==0) || (k==points.length()-1 && i==paths.length()-1)){
							MarkerOptions mo = new MarkerOptions();
							mo.position(new LatLng(wPoint[0],wPoint[1]));
							mo.icon(BitmapDescriptorFactory.fromResource(R.drawable.walk_circle));
							
							gMap.addMarker(mo);
						}
						
						builder.include(new LatLng(wPoint[0],wPoint[1]));
						temp.add(new LatLng(wPoint[0],wPoint[1]));
					}
					
					// Each path is one polyline coloured by RouteInformation.getCycleColor. The
					// negative zIndex places it under overlays that have a higher z value.
					gMap.addPolyline(new PolylineOptions()
				    .width(7)
				    .color(RouteInformation.getCycleColor(path))
				    .zIndex(-1)
				     .add(temp.toArray(new LatLng[0])));
				
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Draw bus route to map
	 * @param choice index of the route to draw
	 */
	public void busRouteDraw(int choice){
		try{
			JSONArray 		 routes = res.getRoutes();
			builder =  new LatLngBounds.Builder();
			if(routes!=null){
				// Each entry of routes is itself an array, and its first object is the journey to
				// draw; an out-of-range choice throws into the catch, and nothing is drawn.
				JSONObject route = routes.getJSONArray(choice).getJSONObject(0);
				JSONArray legs = route.getJSONArray("legs");
				
				for(int i=0; i< legs.length(); i++){
					JSONObject leg = legs.getJSONObject(i);
					JSONArray  locs = leg.getJSONArray("locs");
					JSONArray  shape = leg.getJSONArray("shape");
					
					for(int j =0; j< locs.length(); j++){
						MarkerOptions mo = new MarkerOptions();
						JSONObject loc = locs.getJSONObject(j);
						JSONObject coord = loc.getJSONObject("coord");
						double x = Double.parseDouble(coord.getString("x"));
						double y = Double.parseDouble(coord.getString("y"));
						
						Marker marker = null;
						// Intermediate stops get the small inner icon only on non-walk legs, so
						// walking legs show just their two ends.
						if(!leg.getString("type").equalsIgnoreCase("walk") && (j!= 0 && j != locs.length()-1)) {
							mo.position(new LatLng(y,x));
							mo.icon(BitmapDescriptorFactory.fromResource(RouteInformation.getCircleInner(leg)));
							builder.include(new LatLng(y,x));
							 marker = gMap.addMarker(mo);
						}
						
												
						// Endpoints of every leg get the full circle icon; a leg of one loc still
						// gets one marker, because the two tests above cannot both hold for it.
						if(j==0 || j == locs.length()-1){
							mo.position(new LatLng(y,x));
							mo.icon(BitmapDescriptorFactory.fromResource(RouteInformation.getCircle(leg)));
							builder.include(new LatLng(y,x));
							marker = gMap.addMarker(mo);
						}
						
						if(marker!=null){
							String pointDepTime = loc.getString("depTime");
							// depTime must be at least 10 characters: characters 8-9 are the hour
							// and the rest follow a colon, so "abcdefgh1234" gives "12:34".
							pointDepTime = pointDepTime.substring(8, 10)+":"+pointDepTime.substring(10);
							String pointName = "";
							if(loc.has("name")){
								pointName = loc.getString("name");
								if(loc.has("shortCode")){
									String shortcode = loc.getString("shortCode");
									
									if(shortcode!=null && shortcode.length()>0)
										pointName+=" ("+shortcode+")";
									
								}
							}
							
							// The very last stop of the journey is titled from the search
							// destination rather than the leg's own name, and the first stop is
							// titled from the search origin.
							if(i==legs.length()-1 && j==locs.length()-1){
								pointName = JSONHandler.getProperStopName(params.getTo());
								if(params.getTo().has("shortCode")){
									String shortcode = params.getTo().getString("shortCode");
									
									if(shortcode!=null && shortcode.length()>0)
										pointName+=" ("+shortcode+")";
								}
							}
							
							if(i==0 && j==0){
								pointName = JSONHandler.getProperStopName(params.getFrom());
								if(params.getFrom().has("shortCode")){
									String shortcode = params.getFrom().getString("shortCode");
									
									if(shortcode!=null && shortcode.length()>0)
										pointName+=" ("+shortcode+")";
								}
							}
							
							marker.setTitle(pointName+", "+pointDepTime);
							// Only markers that got a title are recorded, so every stop marker can
							// open stop details.
							stopsMarkerObject.put(marker, loc);
						}
					}

					ArrayList<LatLng> temp = new ArrayList<LatLng>();
					
					// The leg's polyline runs from its first loc through every shape point to its
					// last loc, so it meets the stop markers even if shape stops short.
					JSONObject locS = locs.getJSONObject(0);
					JSONObject coordS = locS.getJSONObject("coord");
					double xS = Double.parseDouble(coordS.getString("x"));
					double yS = Double.parseDouble(coordS.getString("y"));			
					
					temp.add(new LatLng(yS,xS));
					
					for(int k=0; k< shape.length(); k++){
						JSONObject point = shape.getJSONObject(k);
						double x = Double.parseDouble(point.getString("x"));
						double y = Double.parseDouble(point.getString("y"));
						
						builder.include(new LatLng(y,x));
						temp.add(new LatLng(y,x));
					}
					
					locS = locs.getJSONObject(locs.length()-1);
					coordS = locS.getJSONObject("coord");
					xS = Double.parseDouble(coordS.getString("x"));
					yS = Double.parseDouble(coordS.getString("y"));			
					temp.add(new LatLng(yS,xS));
					
					
					// One polyline per leg, coloured by leg through RouteInformation.getColor.
					gMap.addPolyline(new PolylineOptions()
				    .width(7)
				    .color(RouteInformation.getColor(leg))
				    .zIndex(-1)
				    .add(temp.toArray(new LatLng[0])));
				}

				
			
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	
	/**
	 * Draw bus line to map
	 * @param line bus line json -object
	 */
	public void busLineDraw(JSONObject line){
		try{
			// Created before the null check, so a null line leaves an empty builder and the camera
			// is not fitted.
			builder =  new LatLngBounds.Builder();
			if(line!=null){
					JSONArray  locs = line.getJSONArray("line_stops");
					String lineShape = line.getString("line_shape");
					// The shape is "x,y" pairs separated by '|'; the pipe is escaped because split
					// takes a regex, where a bare '|' would match the empty string.
					String shape[] = lineShape.split("\\|");
					// The transport type id as a string chooses both the stop icons and the line
					// colour.
					String type = ""+line.getInt("transport_type_id");
					
					for(int j =0; j< locs.length(); j++){
						MarkerOptions mo = new MarkerOptions();
						JSONObject loc = locs.getJSONObject(j);
						String coords = loc.getString("coords");
						String coord[] = coords.split(",");
						double x = Double.parseDouble(coord[0]);
						double y = Double.parseDouble(coord[1]);
						
						Marker marker = null;
						// Unlike journey legs, every intermediate stop of a line gets the inner
						// icon regardless of transport type.
						if(j!= 0 && j != locs.length()-1) {
							mo.position(new LatLng(y,x));
							mo.icon(BitmapDescriptorFactory.fromResource(RouteInformation.getCircleInnerWithType(type)));
							builder.include(new LatLng(y,x));
							marker = gMap.addMarker(mo);
						}
						
												
						if(j==0 || j == locs.length()-1){
							mo.position(new LatLng(y,x));
							mo.icon(BitmapDescriptorFactory.fromResource(RouteInformation.getCircleWithType(type)));
							builder.include(new LatLng(y,x));
							marker = gMap.addMarker(mo);
						}
						
						if(marker!=null){
							// Here the title shows the stop's "time" in minutes, as in "Central, 5
							// min", in place of a clock time.
							String pointDepTime = loc.getInt("time")+" min";
							
							String pointName = "";
							if(loc.has("name")){
								pointName = loc.getString("name");
								if(loc.has("codeShort")){
									String shortcode = loc.getString("codeShort");
									
									if(shortcode!=null && shortcode.length()>0)
										pointName+=" ("+shortcode+")";
								}
							}
							
							marker.setTitle(pointName+", "+pointDepTime);
							stopsMarkerObject.put(marker, loc);
						}
					}

					ArrayList<LatLng> temp = new ArrayList<LatLng>();
					
					JSONObject locS = locs.getJSONObject(0);
					String coords = locS.getString("coords");
					String coord[] = coords.split(",");
					double x = Double.parseDouble(coord[0]);
					double y = Double.parseDouble(coord[1]);		
					
					temp.add(new LatLng(y,x));
					
					// Each shape piece must hold a comma, or coordI[1] throws and the whole line's
					// polyline is lost to the catch, while the stop markers stay.
					for(int k=0; k< shape.length; k++){
						String point = shape[k];
						String coordI[] = point.split(",");
						double xI = Double.parseDouble(coordI[0]);
						double yI = Double.parseDouble(coordI[1]);
						
						builder.include(new LatLng(yI,xI));
						temp.add(new LatLng(yI,xI));
					}
					
					locS = locs.getJSONObject(locs.length()-1);
					coords = locS.getString("coords");
					coord = coords.split(",");
					x = Double.parseDouble(coord[0]);
					y = Double.parseDouble(coord[1]);		
					temp.add(new LatLng(y,x));
					
					
					gMap.addPolyline(new PolylineOptions()
				    .width(7)
				    .color(RouteInformation.getColorWithType(type))
				    .zIndex(-1)
				    .add(temp.toArray(new LatLng[0])));
				
			
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	
	
	private class TypeListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {			
			// Build alert popup with list of map types
			AlertDialog.Builder builder = new AlertDialog.Builder(RouteMapView.this);
			ScrollView opts = (ScrollView) getLayoutInflater().inflate(R.layout.map_type_options, null);
			builder.setView(opts);
			final AlertDialog dialog = builder.create();
			dialog.show();
			
			// on type selected, set map and dismiss popup
			TextView normalOption = (TextView) opts.findViewById(R.id.map_normal);
			normalOption.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					dialog.dismiss();
				}
			});
			TextView hybridOption = (TextView) opts.findViewById(R.id.map_hybrid);
			hybridOption.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					gMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
					dialog.dismiss();
				}
			});
			TextView satelliteOption = (TextView) opts.findViewById(R.id.map_satellite);
			satelliteOption.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					gMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
					dialog.dismiss();
				}
			});
			TextView terrainOption = (TextView) opts.findViewById(R.id.map_terrain);
			terrainOption.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					gMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
					dialog.dismiss();
				}
			});
		}
	}
	
	
	private class OverlayListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {			
			// Build alert popup with list of overlay options
			AlertDialog.Builder builder = new AlertDialog.Builder(RouteMapView.this);
			ScrollView opts = (ScrollView) getLayoutInflater().inflate(R.layout.overlay_options, null);
			// While traffic runs, the same option is relabelled as "off", so one entry both starts
			// and stops it.
			if(liveTraffic!=null){
				TextView liveTrafficText = (TextView)opts.findViewById(R.id.live_traffic);
				liveTrafficText.setText(R.string.live_traffic_off);
			}
			builder.setView(opts);
			final AlertDialog dialog = builder.create();
			dialog.show();
			
			// on live traffic selected, toggle it and dismiss popup
			TextView liveTrafficOption = (TextView) opts.findViewById(R.id.live_traffic);
			liveTrafficOption.setOnClickListener(new View.OnClickListener(){				
				@Override
				public void onClick(View v) {
					// The null state of liveTraffic decides the toggle direction, matching the
					// label set when the dialog opened.
					if(liveTraffic==null)
						startLiveTraffic();
					else
						stopLiveTraffic();
					dialog.dismiss();
				}
			});
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
	}
	
	
	/**
	 * Places a marker on the long-pressed point and looks up its address
	 */
	private class LongPressListener implements GoogleMap.OnMapLongClickListener{
		@Override
		public void onMapLongClick(LatLng point) {
			// The old marker is removed but the field is overwritten just below, so its pending
			// lookup no longer matches and is dropped.
			if(longClickMarker!=null){
				longClickMarker.remove();
				longClickObj = null;
			}
			longClickMarker = gMap.addMarker(new MarkerOptions().position(point));
			longClickMarker.setTitle(getString(R.string.ADDRESS_SEARCH));
			longClickMarker.showInfoWindow();
			// The lookup gets the kind "location" and the point as text from
			// CoordinationConverter; the handler keeps a reference to this exact marker to check
			// identity later.
			new AddressTranslaterTask(new AddressOnMapImp(longClickMarker)).execute("location", CoordinationConverter.fromLaLoToString(point));
		}
	}
	
	
	
	private class AddressOnMapImp implements AddressTranslaterTask.AddressTranslaterHandler{

		private Marker m;
		
		public AddressOnMapImp(Marker longClickMarker) {
			m = longClickMarker;
		}

		@Override
		public void handle(TaskResult<ArrayList<JSONObject>> t) {
			// Only the current long-press marker takes the result, which drops results for a
			// long-press that has since been superseded or cancelled by a tap.
			if(m!=null && m == longClickMarker){
				if(t.getErrors().size()==0 ){
					try{
						// Only the first result list and its first address are used. An empty list
						// removes the marker and reports no such address.
						ArrayList<JSONObject> addresses = t.getResultList().get(0);
						if(addresses.size()>0){
							JSONObject addr = addresses.get(0);
							longClickObj = addr;
							m.hideInfoWindow();
							m.setTitle(JSONHandler.getProperStopName(addr));
							m.showInfoWindow();
									
						}
						else{
							// A removed marker stays referenced by longClickMarker, but
							// longClickObj stays null, so tapping it does nothing.
							m.remove();
							Toast.makeText(RouteMapView.this, getString(R.string.NO_SUCH_ADDRESS), Toast.LENGTH_SHORT).show();
						}
					}
					catch (Exception e) {
						m.remove();
						e.printStackTrace();
						Toast.makeText(RouteMapView.this, e.getMessage(),Toast.LENGTH_SHORT).show();
					}
				
				}
				else{
					m.remove();
					Toast.makeText(RouteMapView.this, t.getErrors().get(0).getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
			
		}
		
	}
	
	
	/**
	 * Class implementation that reacts on gMap changes
	 *
	 */
	private class MapCameraChanged implements GoogleMap.OnCameraChangeListener{
		
		@Override
        public void onCameraChange(CameraPosition position) {
		 	// stopsOnMap is only forwarded to when it is non-null; no shown code assigns it.
		 	if(liveTraffic!=null)
				   liveTraffic.onCameraChange();
			   if(stopsOnMap!=null)
				   stopsOnMap.onCameraChange();

		}
	}
	
	private class MapInfoWindowClicked implements GoogleMap.OnInfoWindowClickListener{

		@Override
		public void onInfoWindowClick(Marker marker) {
			// The long-press marker can only be chosen once its address has resolved. SET_FROM
			// returns it as the origin, SET_TO as the destination, and any other from_to value
			// opens the location chooser.
			if(marker.equals(longClickMarker) && longClickObj!=null){
				if(from_to == SearchActivity.SET_FROM){
					SearchParameters sp = new SearchParameters();
					sp.setFrom(longClickObj);
					sp.setSet(SearchActivity.SET_FROM);
					GUIHelper.returnToMain(RouteMapView.this, from_to, sp);
				}
				else if(from_to == SearchActivity.SET_TO){
					SearchParameters sp = new SearchParameters();
					sp.setTo(longClickObj);
					sp.setSet(SearchActivity.SET_TO);
					GUIHelper.returnToMain(RouteMapView.this, from_to, sp);
				}
				else{
					GUIHelper.showLocationSelect(RouteMapView.this, longClickObj, true, false);
				}
			}
			else if(stopsMarkerObject.containsKey(marker)){
				JSONObject jsonObject = stopsMarkerObject.get(marker);
				String cStop = JSONHandler.getCode(jsonObject);
				if(cStop!=null){
					Intent intent = new Intent(RouteMapView.this,StopInformationView.class);
					intent.putExtra("code", cStop);
			    	// Request code 1; a non-cancelled reply is passed through in onActivityResult
			    	// and closes this map.
			    	startActivityForResult(intent, 1);
				}
			}
			
		}
		
	}

}
