/*
 * Obtains a device location through Android's LocationManager by listening to the GPS and network
 * providers at once and reporting each live fix to a LocationResult handler. getLocation registers
 * both listeners and starts a two-minute timer; a GPS fix stops everything early, while a network
 * fix stops only its own listener. If the timer fires first, GetLastLocation stops both listeners,
 * stores the newer cached fix as a Final capsule in lastLocation and posts an empty message to the
 * handler, which reads it through getLastLocation.
 */
package com.prilatia.reittiopasapi;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class Locator 
{
	LocationManager lm;
	LocationResult locationResult;
	Timer timer1;
	LocationListener locationListenerGps;
	LocationListener locationListenerNetwork;
	boolean gps_enabled=false;
	boolean network_enabled=false;
	LocationCapsule lastLocation;
	
	public Locator(LocationManager lm, LocationResult locationResult)
	{
		// A GPS fix ends the whole request: it cancels the timeout and removes both listeners
		// after handing the fix to the caller.
		locationListenerGps = new LocationListener() 
		{
		    public void onLocationChanged(Location location) 
		    {
		    	timer1.cancel();
		    	locationResult.gotLocation(new LocationCapsule(LocationCapsule.LocationType.GPS, location));
				// lm is the field assigned at the end of the constructor; callbacks only run after
				// getLocation registers them, by then it is set.
				Locator.this.lm.removeUpdates(this);
				Locator.this.lm.removeUpdates(locationListenerNetwork);
		    }
			@Override
			public void onProviderDisabled(String provider) {}
			@Override
			public void onProviderEnabled(String provider) {}
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}
		};
		
		// A network fix removes only this listener, so GPS and the timer keep running and the
		// caller may still get a GPS fix or the timeout message later.
		locationListenerNetwork = new LocationListener() 
		{
		    public void onLocationChanged(Location location) 
		    {
		    	locationResult.gotLocation(new LocationCapsule(LocationCapsule.LocationType.Network, location));
		    	Locator.this.lm.removeUpdates(this);
		    }
			@Override
			public void onProviderDisabled(String provider) {}
			@Override
			public void onProviderEnabled(String provider) {}
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}
		};
		
		this.lm = lm;
		this.locationResult = locationResult;
	}

  	public boolean getLocation() 
  	{
	    //exceptions will be thrown if provider is not permitted.
	    try{gps_enabled=lm.isProviderEnabled(LocationManager.GPS_PROVIDER);}catch(Exception ex){}
	    // A caught exception leaves the flag at its value from the previous call, which is false
	    // on the first call.
	    try{network_enabled=lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);}catch(Exception ex){}
	
	    // With neither provider enabled, nothing is registered and no timer starts.
	    if(!gps_enabled && !network_enabled)
	      return false;
	    else
	    {
		    // An earlier request of this locator is dropped first, with its timer.
		    cancel();
		    if(gps_enabled)
		      lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
		    if(network_enabled)
		      lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
			timer1=new Timer();
			timer1.schedule(new GetLastLocation(), 120000);
			return true;
	    }
	}
  	
  	public LocationCapsule getLastLocation()
  	{
  		return lastLocation;
  	}
  	
  	/**
  	 * Does nothing until getLocation has created a timer; a second cancel on a Timer has no
  	 * effect, so repeated calls do no harm.
  	 */
  	public void cancel()
  	{
	    if(lm != null && timer1 != null)
	    {
		    timer1.cancel();
			lm.removeUpdates(locationListenerGps);
			lm.removeUpdates(locationListenerNetwork);
	    }
  	}
	
	/**
	 * Static helper that needs no Locator: it reads each enabled provider's cached fix and returns
	 * the newer one, the only one, or null.
	 */
	public static Location getLastKnowLocation(LocationManager lm)
	{ 
		Location gps_loc = null, net_loc = null;
		
		if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
			gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if(lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		
		
		// On equal timestamps the network fix wins, since the test is strictly greater.
		if(gps_loc!=null && net_loc!=null)
		{
			//prefer the more recent fix
			if(gps_loc.getTime() > net_loc.getTime())
				return gps_loc;
			else
				return net_loc;
		}
		
		if(gps_loc!=null)
			return gps_loc;
		if(net_loc!=null)
			return net_loc;
		
		return null;
	 }
		
		
	/**
	 * Timeout path: it reports through an empty message, not gotLocation, so the handler must call
	 * getLastLocation when the message arrives; the result is null when neither provider had a
	 * cached fix.
	 */
	class GetLastLocation extends TimerTask 
	{
		@Override
		public void run() 
		{
			 // This task is the timer's last, so its thread ends after it.
			 timer1.cancel();
			 lm.removeUpdates(locationListenerGps);
			 lm.removeUpdates(locationListenerNetwork);
		
			 Location net_loc = null, gps_loc = null;
			 if(gps_enabled)
				 gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			 if(network_enabled)
				 net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			 
			 
			 // Same choice as getLastKnowLocation, but it uses the flags saved by getLocation
			 // instead of querying the providers again.
			 if(gps_loc != null && net_loc != null)
			 {
				 if(gps_loc.getTime() > net_loc.getTime())
				 { 
					lastLocation = new LocationCapsule(LocationCapsule.LocationType.Final, gps_loc);
					// lastLocation is assigned before the message is sent, so the handler reads
					// the new value.
					locationResult.obtainMessage().sendToTarget();
					return;
				 }
				 lastLocation = new LocationCapsule(LocationCapsule.LocationType.Final, net_loc);
				 locationResult.obtainMessage().sendToTarget();
				 return;
			 }
			 
			 if(gps_loc != null)
			 {
				lastLocation = new LocationCapsule(LocationCapsule.LocationType.Final, gps_loc);
				locationResult.obtainMessage().sendToTarget();
				return;
			 }
			 
			 if(net_loc!=null)
			 {
				lastLocation = new LocationCapsule(LocationCapsule.LocationType.Final, net_loc);
				locationResult.obtainMessage().sendToTarget();
				return;
			 }
			 
			 lastLocation = null;
			 locationResult.obtainMessage().sendToTarget();
		}
	}
	
	
	/**
	 * type records the source: GPS or Network for live fixes passed to gotLocation, and Final for
	 * the timeout result.
	 */
	public static class LocationCapsule
	{
		public enum LocationType{GPS, Network, Final};
		public LocationType type;
		public Location loc;
		
		public LocationCapsule(LocationType type, Location loc)
		{
			this.type = type;
			this.loc = loc;
		}
	}
	
	/**
	 * Subclasses receive live fixes through gotLocation and the timeout result as an empty Message
	 * through the Handler.
	 */
	public static abstract class LocationResult extends Handler
	{
	    public abstract void gotLocation(LocationCapsule location);
	}
}
