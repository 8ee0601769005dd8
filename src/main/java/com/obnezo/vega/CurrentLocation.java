package com.obnezo.vega;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;

import com.obnezo.vega.exceptions.GpsException;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One-shot location lookup. The first fix from GPS or network wins. If none arrives within 20 s,
 * the last known location is delivered instead, and that may be null.
 */
public class CurrentLocation 
{
	LocationManager lm;
	boolean gps_enabled = false;
	boolean network_enabled = false;
	Timer timer1;
	LocationResult locationResult;
	boolean located = false; // a listener delivered a fix: the fallback then delivers nothing
	
	public static abstract class LocationResult
	{
        public abstract void gotLocation(Location location);
    }

    /**
     * Throws when GPS is off, even if the network provider is on. Returns false without any
     * location permission or when no provider is enabled. Returns true once listening has started.
     */
    public boolean getLocation(Context context, LocationResult result) throws Exception
    {  
        //I use LocationResult callback class to pass location value from CurrentLocation to user code.
        locationResult = result;
        if (lm == null) lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	    if (lm == null) 
	    {
	    	throw new Exception("No LocationManager available.");
	    }
	    if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			throw new GpsException("Le GPS n'est pas activé.");
		}

        // il faut une permission de localisation pour demander la position
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) 
        {
            return false;
        }

        //exceptions will be thrown if provider is not permitted.
        try
        {
          gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        catch(Exception ex)
        {
	      ex.printStackTrace();
        }

        try
        {
         network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        catch (Exception ex)
        {
	      ex.printStackTrace();
	    }
	
	   //don't start listeners if no provider is enabled
	   if (!gps_enabled && !network_enabled) return false;
	
	   // minTime 0 and minDistance 0 accept the very first update. Whichever listener gets it
	   // first stops both.
	   located = false;
	   if (gps_enabled) lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
	   if (network_enabled) lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
	   timer1 = new Timer();
	   // 20000 ms = 20 s before falling back to the last known location.
	   timer1.schedule(new GetLastLocation(), 20000);
	   return true;
    }
    
    LocationListener locationListenerGps = new LocationListener() 
    {
	    public void onLocationChanged(Location location) 
	    {
		  // The timer is cancelled first, and located set, so the fallback cannot deliver a second result.
		  timer1.cancel();
		  located = true;
		  locationResult.gotLocation(location);
		  lm.removeUpdates(this);
		  lm.removeUpdates(locationListenerNetwork);	
	    }
	    public void onProviderDisabled(String provider) {}
	    public void onProviderEnabled(String provider) {}
	    public void onStatusChanged(String provider, int status, Bundle extras) {}
  };
    
    LocationListener locationListenerNetwork = new LocationListener() 
    {
	    public void onLocationChanged(Location location) 
	    {
		  timer1.cancel();
		  located = true;
		  locationResult.gotLocation(location);
		  lm.removeUpdates(this);
		  lm.removeUpdates(locationListenerGps);
	     }
	     public void onProviderDisabled(String provider) {}
	     public void onProviderEnabled(String provider) {}
	     public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    class GetLastLocation extends TimerTask 
    {
      @Override
      public void run() 
      {
         // The Timer's own thread ends here and hands the fallback to the main thread, where the
         // listeners run too, so gotLocation is called on the main thread and only once.
         if (Looper.myLooper() != Looper.getMainLooper()) {
            timer1.cancel();
            new Handler(Looper.getMainLooper()).post(this);
            return;
         }
         if (located) return;
         lm.removeUpdates(locationListenerGps);
      	 lm.removeUpdates(locationListenerNetwork);
         
         Location net_loc=null, gps_loc=null;
         // on ne peut pas avoir de last knwon location que si on est provider activé
         if (gps_enabled) gps_loc=lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
         if (network_enabled) net_loc=lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
         
         //if there are both values use the latest one
         if (gps_loc != null && net_loc != null)
         {
            if (gps_loc.getTime() > net_loc.getTime())
              locationResult.gotLocation(gps_loc);
            else
              locationResult.gotLocation(net_loc);
            return;
         }
         else
         {
           if (gps_loc != null) 
           {
             locationResult.gotLocation(gps_loc);
             return;
           }
           else if (net_loc != null)
           {
             locationResult.gotLocation(net_loc);
             return;
           }
           else
           {
             // Neither provider has a last known fix. The callback must handle null.
             locationResult.gotLocation(null);
           } 
         }
      }
    }
}
