/*
 * Shows a map centred on an address passed in the launching intent, and opens a route to that
 * address from the device's location. onCreate reads the action and address parts from the extras
 * and asks for the map. Once the map is ready, onMapReady wires the route button and, for the
 * centre-on-address action, starts GetAddressTask. That task retries once without the second
 * address line, then gives up and closes the screen. The route button shows a progress dialog,
 * checks location permission and calls launchRoute, which gets a fix, geocodes the address and
 * hands both points to a maps viewer.
 */
package com.obnezo.vega;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.obnezo.vega.exceptions.GpsException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GMapActivity extends FragmentActivity {

	/**
	 * Start point of the route, filled in by gotLocation from the location fix; 0 until a fix
	 * arrives.
	 */
	public double currentLat = 0;
	public double currentLng = 0;

	private static final int GPS_ACCESS_REQUEST_CODE = 10000;

	/**
	 * Address parts from the intent extras; both the centring lookup and the route lookup build
	 * their queries from them.
	 */
	private String adr1;
	private String adr2;
	private String cp;
	private String ville;

	/**
	 * Only "centeronaddress", ignoring case, starts the geocoding task; it must be present, since
	 * onMapReady calls equalsIgnoreCase on it.
	 */
	private String action;

	/**
	 * Set only in onMapReady; the camera and marker calls in centerOnAddress and GetAddressTask
	 * need it set first.
	 */
	private GoogleMap mapView = null;

	private Address currentAddress;

	/**
	 * Last geocoded match, shared by centerOnAddress and GetAddressTask; the task clears it before
	 * each lookup.
	 */
	Address address = null;

	private String addressToLocate;

	/**
	 * 1 while the full address is tried, 2 for the retry without adr2; onPostExecute gives up
	 * after attempt 2.
	 */
	private int attempt;

	ProgressDialog progressDlg = null;

	/**
	 * Created on the main thread with the activity, so its messages run there even when the ticker
	 * thread in launchRoute sends them; ten messages fill the 0 to 100 bar.
	 */
	Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDlg.incrementProgressBy(10);
		}

	};

	private OnMapReadyCallback onMapReadyCallback = new OnMapReadyCallback() {

		@Override
		public void onMapReady(GoogleMap map) {
			mapView = map;
			// The route button is wired only here, so it does nothing until the map is ready.
			final Button btnMapDirection = (Button) findViewById(R.id.btnMapDirection);
			btnMapDirection.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					progressDlg.setCancelable(true);
					progressDlg.setMessage("Ouverture du calcul d'itinéraire");
					progressDlg.setProgress(0);
					progressDlg.setMax(100);
					// a bar, not the default spinner: a spinner ignores the ticks and the ticker never ends
					progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDlg.show();
					
					// Either permission is enough; only when neither is granted is a request made,
					// and the flow continues in onRequestPermissionsResult.
					if (ContextCompat.checkSelfPermission(GMapActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(GMapActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(GMapActivity.this, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, GPS_ACCESS_REQUEST_CODE);
					}
					else {
						launchRoute();
					}
					
				}
			});

			if (action.equalsIgnoreCase("centeronaddress")) {
				attempt = 1;
				addressToLocate = adr1 + " " + adr2 + " " + cp + " " + ville;
				new GetAddressTask(GMapActivity.this).execute(adr1 + " " + adr2
						+ " " + cp + " " + ville);
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gmapview);
		progressDlg = new ProgressDialog(this);

		SupportMapFragment smf = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView);
		if (smf != null) {
			// The map arrives later through onMapReadyCallback; without the fragment in the layout
			// the button is never wired.
			smf.getMapAsync(onMapReadyCallback);
		}
		
		// The activity must be started with extras carrying action, adr1, adr2, cp and ville.
		Bundle bundleParam = this.getIntent().getExtras();

		action = bundleParam.getString("action");
		adr1 = bundleParam.getString("adr1");
		adr2 = bundleParam.getString("adr2");
		cp = bundleParam.getString("cp");
		ville = bundleParam.getString("ville");
	}

	/**
	 * Geocodes on the calling thread, asking for at most one match; returns null on an I/O error
	 * and an empty list when nothing matches.
	 */
	public List<Address> geocodeAddress(String p_cAddress) {
		List<Address> addressList = null;

		Geocoder geocoder = new Geocoder(this);

		try {
			addressList = geocoder.getFromLocationName(p_cAddress, 1);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return addressList;
	}

	/**
	 * When the first match has coordinates, centres the map on it at zoom 13 with a marker;
	 * returns the match count (0 or 1) or 0 on an I/O error.
	 */
	public int centerOnAddress(String p_cAddress) {
		List<Address> addressList = null;

		Geocoder geocoder = new Geocoder(this);

		try {
			addressList = geocoder.getFromLocationName(p_cAddress, 1);

			if (addressList.size() > 0) {
				address = addressList.get(0);
				currentAddress = address;

				if (address.hasLatitude() && address.hasLongitude()) {
					double lat = address.getLatitude();
					double lng = address.getLongitude();
					LatLng pos = new LatLng(lat, lng);
					mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(pos,
							13));
					mapView.addMarker(new MarkerOptions()
							.title("Adresse").snippet(p_cAddress)
							.position(pos));
				}
			}

			return addressList.size();
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	/**
	 * Starts a location request; the callback geocodes the parts joined by newlines, retries
	 * without adr2 if nothing matches, and opens a route from the fix to the first match. Returns
	 * getLocation's result, true after a GpsException whose message is already shown, and false on
	 * any other exception, which makes launchRoute show its own error.
	 */
	public boolean displayMapDirectionFromCurrentLocationToAddress(final String adr1,
			final String adr2, final String cp, final String ville) {

		boolean bObtained = false;
		CurrentLocation cl = new CurrentLocation();

		CurrentLocation.LocationResult locationResult = new CurrentLocation.LocationResult() {

			@Override
			public void gotLocation(Location location) {  
				  // null: no fix within 20 s and no last known location
				  if (location == null) {
					  Toast.makeText(getApplicationContext(),"Impossible de calculer l'itinéraire", Toast.LENGTH_LONG).show();
					  return;
				  }
				  currentLat = location.getLatitude();
				  currentLng = location.getLongitude();
				  
				  String addressStr = adr1 + "\n" + adr2 + "\n" + cp + "\n" + ville;
				  List<Address> addressList = geocodeAddress(addressStr);
				  
				  if( addressList != null ) {
					 if( addressList.size() == 0 ) {
						 // A blank adr2 leaves nothing to drop, so no retry is made.
						 if( adr2.trim().equalsIgnoreCase("") ) {
							 Toast toast = Toast.makeText(getApplicationContext(),"Impossible de calculer l'itinéraire.", Toast.LENGTH_LONG);
							 toast.show();
						 }
						 else {
							 // Retry without the second address line
							 addressStr = adr1 + "\n" + cp + "\n" + ville;
							 addressList = geocodeAddress(addressStr);
							 if( addressList == null || addressList.size() == 0 ) {
								 Toast toast = Toast.makeText(getApplicationContext(),"Impossible de calculer l'itinéraire", Toast.LENGTH_LONG);
								 toast.show();								 
							 }
						 }
					 }

					 if( addressList != null && addressList.size() > 0 ) {
						  Address address = addressList.get( 0 );
						  
						  if( address.hasLatitude() && address.hasLongitude() ) {

							  double destinationLat = address.getLatitude();
						  	  double destinationLng = address.getLongitude();
						  	  
						  	  // Both ends go in as decimal lat,lng pairs; ACTION_VIEW lets the
						  	  // system choose an app able to show the route.
						  	  Intent googleStaticMapIntent = new Intent(android.content.Intent.ACTION_VIEW,
						  	  Uri.parse("http://maps.google.com/maps?saddr=" + currentLat + "," + currentLng + "&daddr=" + destinationLat + "," + destinationLng));
						  	  
						  		startActivity(googleStaticMapIntent); 
						  }
					  }
					  else {
						  Toast toast = Toast.makeText(getApplicationContext(),"Impossible de calculer l'itinéraire", Toast.LENGTH_LONG);
						  toast.show();						 
					  } 
				  }
	        }
		 };  

		try {
			bObtained = cl.getLocation(this, locationResult);

		} catch (GpsException ge) {
			ge.printStackTrace();
			progressDlg.cancel();
			Toast toast = Toast.makeText(getApplicationContext(),
					ge.getMessage(), Toast.LENGTH_LONG);
			toast.show();

			// Counted as handled so launchRoute does not add its generic error on top of the
			// GpsException message.
			bObtained = true;
		} catch (Exception e) {
			e.printStackTrace();
			progressDlg.cancel();
			bObtained = false;
		}

		return bObtained;
	}

	/**
	 * doInBackground geocodes off the main thread; onPostExecute runs on the main thread and
	 * either places the marker or chains one retry through the attempt field.
	 */
	protected class GetAddressTask extends AsyncTask<String, Void, List<Address>> {
		Context localContext;
	    
	    public GetAddressTask(Context context) {
	        
	        super();

	        localContext = context;
	    }

	   @Override
	   protected List<Address> doInBackground(String... params) {
	      Geocoder geocoder = new Geocoder(localContext, Locale.getDefault());

	      String addressToGeocode = params[0];
				
				address = null;
				
				List<Address> addressList = null;
				try {
					 addressList =
					 geocoder.getFromLocationName(addressToGeocode, 1);
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					return null;
				}
				
				// null means both failure and no match, which is what onPostExecute tests to
				// decide on a retry.
				if( addressList != null && addressList.size() > 0) {
					return addressList;
				}

				return null;
	   }

	   @Override
	   protected void onPostExecute(List<Address> addressList) {

	       if (addressList == null) {
					if( attempt == 1 ) {
						// Retry without the second address line
						addressToLocate = adr1+ " " + cp + " " + ville;
						attempt = 2;
						// A fresh task is needed because an AsyncTask instance can be executed
						// only once.
						new GetAddressTask(
								getApplicationContext()).execute(addressToLocate);
					} else if( attempt == 2 ) {
						Toast toast = Toast.makeText(
				   			   getApplicationContext(),
				   			   "L'adresse est introuvable",
				   			   Toast.LENGTH_LONG);
				   		toast.show();
				   		GMapActivity.this.finish();
					}
				   		
			   } else {
			   address = addressList.get( 0 );        

			   double lat = address.getLatitude();
			   double lng = address.getLongitude();
			   LatLng pos = new LatLng(lat, lng);
			   mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 13));
			   mapView.addMarker(new MarkerOptions()
			   .title("Adresse")
			   .snippet(addressToLocate)
			   .position(pos));
		
	       }
	   }        
	}
	
	@Override
	public void onResume() {
		super.onResume();
				
		// Closes the route dialog when the activity comes back, for example from the maps app
		// opened by the route intent; on first start it is simply not showing.
		if( progressDlg != null ) {
			progressDlg.cancel();			
		}
	}
	
	private void launchRoute() {
		// Every 100 ms the ticker posts one message that adds 10 on the main thread, so the bar
		// reaches 100 after about ten ticks, roughly one second, and the loop ends; an interrupt
		// just stops it.
		new Thread(new Runnable() {
			public void run() {
				try {
					while (progressDlg.getProgress() < progressDlg
							.getMax()) {
						Thread.sleep(100);
						progressHandler.sendMessage(progressHandler.obtainMessage());
					}
				} catch (java.lang.InterruptedException e) {
				}
			}
		}).start();

		// Runs on the calling thread once the ticker is started; false means no location request
		// could be made.
		if (!displayMapDirectionFromCurrentLocationToAddress(adr1, adr2, cp, ville)) {
			Toast toast = Toast.makeText(getApplicationContext(),"Impossible de calculer l'itinéraire", Toast.LENGTH_LONG);
			toast.show();

			progressDlg.cancel();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == GPS_ACCESS_REQUEST_CODE) {
			// Fine or coarse location, either granted, starts the route (as checkSelfPermission does).
			if (grantResults.length > 0	&& grantResults[0] == PackageManager.PERMISSION_GRANTED
					|| grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
				launchRoute();
			}
		}
	}
	
	@Override
	public boolean onSearchRequested() {
		// Returning false keeps the search UI from opening on this screen.
		return false;
	}
	

}
