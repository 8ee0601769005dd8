/*
 * Stand-in for the Google Maps GoogleMap (play-services-maps is served only built on androidx and
 * needs Google Play services). It draws nothing: it keeps the camera position and the markers the
 * app sets, so that a test can read them back.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

	private CameraPosition cameraPosition = null;

	private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();

	// Only SupportMapFragment makes a map.
	GoogleMap() {
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.position;
	}

	// The app does not use the returned Marker, so nothing is returned.
	public void addMarker(MarkerOptions options) {
		markers.add(options);
	}

	/**
	 * Read-back for tests: the position of the last moveCamera, null before any.
	 */
	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	/**
	 * Read-back for tests: the markers added so far, in order.
	 */
	public List<MarkerOptions> getMarkers() {
		return Collections.unmodifiableList(markers);
	}
}
