/*
 * Robolectric tests of the map screen reached from contact C002's detail: the address marker and
 * camera, then what the route button does. The route path requests the fine-location permission,
 * starts a progress thread, and on a location fix starts an ACTION_VIEW intent whose saddr is the
 * fix and whose daddr is the marker. A disabled GPS or the lack of any fix ends the route with a
 * toast and no intent. openMapOfC002 does the navigation and waits for the marker, and mapOf reads
 * the GoogleMap through getMapAsync.
 */
package com.obnezo.vega;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job 25: the address of a detail on the map, and the route from the current location. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-w400dp-h1000dp")
public class GMapTest
{
	@Before
	public void setUp()
	{
		VegaTestSupport.freshProcess();
	}

	@Test
	public void contactAddressIsMarkedAndTheRouteStartsFromTheCurrentLocation() throws Exception
	{
		GMapActivity map = openMapOfC002();
		GoogleMap gm = mapOf(map);
		assertEquals(1, gm.getMarkers().size());
		MarkerOptions marker = gm.getMarkers().get(0);
		assertEquals("Adresse", marker.getTitle());
		assertEquals("47 cours Émile Zola  69100 Villeurbanne", marker.getSnippet());
		CameraPosition camera = gm.getCameraPosition();
		// assertSame requires the camera target to be the very LatLng object of the marker, at
		// zoom 13.
		assertSame(marker.getPosition(), camera.target);
		assertEquals(13f, camera.zoom, 0f);

		// Threads are snapshotted before the click so the one the route button starts can be
		// picked out afterwards.
		List<Thread> before = new ArrayList<Thread>(Thread.getAllStackTraces().keySet());
		map.findViewById(R.id.btnMapDirection).performClick();
		assertTrue(map.progressDlg.isShowing());
		assertEquals(android.Manifest.permission.ACCESS_FINE_LOCATION,
				shadowOf(map).getLastRequestedPermission().requestedPermissions[0]);
		// The permission request is seen as a started activity with this action.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(map).getNextStartedActivity().getAction());
		shadowOf(VegaTestSupport.app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		// The grant is delivered by hand to the activity's callback, which goes on with the route.
		map.onRequestPermissionsResult(shadowOf(map).getLastRequestedPermission().requestCode,
				new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION }, new int[] { PackageManager.PERMISSION_GRANTED });
		Thread ticker = null;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t) && t.getName().startsWith("Thread-"))
				ticker = t;
		assertNotNull(ticker);

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(45.75);
		here.setLongitude(4.85);
		here.setTime(System.currentTimeMillis());
		// The simulated fix at 45.75, 4.85 becomes saddr in the route URL.
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		VegaTestSupport.idle(0);

		Intent route = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, route.getAction());
		assertEquals("http://maps.google.com/maps?saddr=45.75,4.85&daddr=" + marker.getPosition().latitude + ","
				+ marker.getPosition().longitude, route.getDataString());

		// the progress ticker of the route button ends once the bar is full
		for (int i = 0; i < 40 && ticker.isAlive(); i++) {
			Thread.sleep(100);
			VegaTestSupport.idle(100);
		}
		assertFalse(ticker.isAlive());
		assertEquals(100, map.progressDlg.getProgress());
	}

	@Test
	public void disabledGpsStopsTheRouteWithAMessage() throws Exception
	{
		GMapActivity map = openMapOfC002();
		shadowOf(VegaTestSupport.app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		// With the GPS provider off, one click gives exactly one toast, no progress dialog and no
		// started activity.
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);

		map.findViewById(R.id.btnMapDirection).performClick();
		VegaTestSupport.idle(0);

		assertEquals("Le GPS n'est pas activé.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());
		assertFalse(map.progressDlg.isShowing());
		assertNull(shadowOf(map).getNextStartedActivity());
	}

	@Test
	public void noFixWithin20sAndNoLastKnownLocationEndsTheRouteWithAMessage() throws Exception
	{
		GMapActivity map = openMapOfC002();
		shadowOf(VegaTestSupport.app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		map.findViewById(R.id.btnMapDirection).performClick();
		// No location is ever simulated, so the loop waits up to 250 × 100 ms = 25 s, beyond the
		// 20 s limit, for the toast.
		for (int i = 0; i < 250 && ShadowToast.shownToastCount() == 0; i++) {
			Thread.sleep(100);
			VegaTestSupport.idle(100);
		}
		assertEquals("Impossible de calculer l'itinéraire", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(map).getNextStartedActivity());
	}

	/** Feuille de route -> tap R004 (contact C002) -> the work address's map icon -> the map with its marker. */
	private GMapActivity openMapOfC002() throws Exception
	{
		FDRListActivity fdr = VegaTestSupport.startToFDR();
		ListView list = (ListView) fdr.findViewById(R.id.swipe_lv_list);
		// Row 3 of the list is R004, whose contact is C002.
		VegaTestSupport.tap(list, 3);
		Affichage_DetailContactActivity detail = VegaTestSupport.follow(fdr, Affichage_DetailContactActivity.class);
		detail.findViewById(R.id.ImageView01).performClick();
		GMapActivity map = VegaTestSupport.follow(detail, GMapActivity.class);
		// The marker is added asynchronously, so this waits up to 100 × 20 ms for it.
		for (int i = 0; i < 100 && mapOf(map).getMarkers().isEmpty(); i++) {
			Thread.sleep(20);
			VegaTestSupport.idle(0);
		}
		return map;
	}

	private static GoogleMap mapOf(GMapActivity map)
	{
		// A one-slot array lets the anonymous callback hand the map back; the idle runs the
		// callback, and null is returned if it never fired.
		final GoogleMap[] got = new GoogleMap[1];
		((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.mapView))
				.getMapAsync(new OnMapReadyCallback() {
					public void onMapReady(GoogleMap m) {
						got[0] = m;
					}
				});
		VegaTestSupport.idle(0);
		return got[0];
	}

}
