package com.dalbebex.util;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.log.VvmLogger.VvmLogType;

import java.util.ArrayList;

/*
 * LocationHelper is a helper class to handle getting the current location of the user's device.
 */

public class LocationHelper 
{
	public static final String LOGTAG = "LocationHelper";
	/**
	 * 10 min × 60 s × 1000 ms = 600000.
	 */
	public static final long TEN_MINUTES = 600000;
	/**
	 * 16093.44 m = 10 × 1609.344 m.
	 */
	public static final float TEN_MILES_IN_METERS = 16093.44f;
	
	private LocationManager locationManager;
	private LocationListener locationListener;
	private Runnable locationTimeout;
	private Location lastLocation;
	/**
	 * This is true while a request is pending and cleared by onLocationChanged, so the delayed
	 * runnable falls back only if no fix arrived.
	 */
	private boolean timeout = false;
	private boolean gettingLocation = false;
		
	private ArrayList<Handler> mHandlers;	
	
public LocationHelper(LocationManager locationManager)
	{	
		this.locationManager = locationManager;
		
		locationTimeout = new Runnable()
		{
			public void run() 
			{
				// turn off the location listener so that we stop receiving updates
				locationManager.removeUpdates(locationListener);
				
				if (timeout)
				{
					String locationProvider = getLocationProvider();
					// This can be null when the provider has no fix yet, and handlers then receive
					// null.
					lastLocation = locationManager.getLastKnownLocation(locationProvider);
										
					for (Handler handler : mHandlers)
					{
						Message m = handler.obtainMessage(1, lastLocation);
	     				handler.sendMessage(m);	     				
					}
										
					// clear the handlers and reset
					mHandlers.clear();
					
					gettingLocation = false;
						
					CoreApplication.getVvmLogger().v(VvmLogType.APPLICATION, LOGTAG, "Location request timed out. Trying to use last known location");
				}
			}			
		};
		
		locationListener = new LocationListener()
		{
			 // LocationListener methods
	        public void onLocationChanged(Location location)
	        {
	        	// a location arrived, so the pending timeout must not override it
	        	timeout = false;
	        	
	        	// A fix within 16093.44 m of the saved one is dropped. The saved location, with
	        	// its older timestamp, is kept and delivered.
	        	if (lastLocation == null || 
	        			location.distanceTo(lastLocation) >= TEN_MILES_IN_METERS)
	        	{
	        		lastLocation = location;
	        	}
	                	
	         	// send your Handler a message to update the screen
	         	for (Handler handler : mHandlers)
				{
	         		Message m = handler.obtainMessage(1, lastLocation);
	         		handler.sendMessage(m);	     				
				}
						        	
	         	// clear the handlers and reset
				mHandlers.clear();
				gettingLocation = false;
				
				// Updates stop after the first fix from either provider.
				locationManager.removeUpdates(locationListener);
				
				CoreApplication.getVvmLogger().v(VvmLogType.APPLICATION, LOGTAG, "Getting fresh location");
	        }
				        
	        public void onProviderDisabled(String provider)
	        {
	        	
	        }			
				        
	        public void onProviderEnabled(String provider) 
	        {
	        	
	        }			
				        
	        public void onStatusChanged(String provider, int status, Bundle extras)
	        {
	        	
	        }
		};
			
		mHandlers = new ArrayList<Handler>();
	}
	
	/*
	 * Request the current location of the user without registering a handler.
	 * This request is performed asynchronously.
	 */
	public void getLocation()
	{		
		getLocation(null);		
	}
	
	/*
	 * Get the current location of the user asynchronously. The specified handler will get notified when it's been retrieved.
	 * <p>
	 * Steps performed:
	 * <ol>
	 * <li> adds this handler that will be notified when the location is retrieved.</li>
	 * <li> if no location provider is enabled, the handlers get a null location.</li>
	 * <li> the saved location is used if it came from the current provider and is at most 10 minutes old.</li>
	 * <li> otherwise updates are requested from the GPS and network providers, falling back to the
	 * provider's last known location after 10 seconds.</li>
	 * </ol>
	 */
	public void getLocation(Handler callback)
	{
		// queue even if we're getting the location so that we can notify them once it's retrieved.
		if (callback != null 
				&& !mHandlers.contains(callback))
		{
			// A handler already queued is not added again, so it gets a single message.
			mHandlers.add(callback);
		}
		
		// if we're already getting the location, bail so that you don't
		// get stacked in the specified handlers.
		// Note that this method could be called multiple times, each time with a new handler
		if (!gettingLocation)
		{
			// The flag stays set until a result is delivered, and calls made in the meantime only
			// queue their handler.
			gettingLocation = true;
			
			long currentUTCTime = System.currentTimeMillis();			
					
			String locationProvider = getLocationProvider();
							
			if (locationProvider == null)
			{
				CoreApplication.getVvmLogger().v(VvmLogType.APPLICATION, LOGTAG, "Location services are not enabled");
							
				for (Handler handler : mHandlers)
				{
					Message m = handler.obtainMessage(1, null);
         			handler.sendMessage(m);	     				
				}
										
				// clear the handlers and reset
				mHandlers.clear();
				gettingLocation = false;
			}
			else
			{						
				CoreApplication.getVvmLogger().v(VvmLogType.APPLICATION, LOGTAG, "Location Provider: " + locationProvider);
			
				// The saved fix is reused only if it came from the currently preferred provider
				// and is at most 600000 ms old. A 9-minute-old GPS fix is reused, but a network
				// fix is not once GPS is enabled.
				if (lastLocation == null ||
						!lastLocation.getProvider().equals(locationProvider) ||
						(currentUTCTime - lastLocation.getTime()) > TEN_MINUTES)
				{
					timeout = true;
										
					// queue a check to return the last known location if we don't get a new location in a reasonable time
					Handler handler = new Handler();
					// The fallback runs after 10000 ms, i.e. 10 s.
					handler.postDelayed(locationTimeout, 10000);
						
					// Both providers are asked, and whichever delivers a fix first ends the
					// request.
					if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
					{
						locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
					}
			
					if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
					{
						locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
					}								
				}			
				else	// use saved location
				{																	
					CoreApplication.getVvmLogger().v(VvmLogType.APPLICATION, LOGTAG, "Using saved location");
				
					for (Handler myHandler : mHandlers)
					{
						Message m = myHandler.obtainMessage(1, lastLocation);
         				myHandler.sendMessage(m);     				
					}
										
					// clear the handlers and reset
					mHandlers.clear();
					
					gettingLocation = false;
				}
			}
		}
	}
	
	public Location getLastKnownLocation()
	{
		return lastLocation;
	}
	
	/**
	 * GPS is preferred over network. The result is null if neither is enabled.
	 */
	public String getLocationProvider()
	{
		String locationProvider = null;
											
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			locationProvider = LocationManager.GPS_PROVIDER;
		}
			
		if(locationProvider == null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
		{
			locationProvider = LocationManager.NETWORK_PROVIDER;
		}
		
		return locationProvider;
	}
}
