/*
 * Stand-in for the Google Maps CameraPosition (play-services-maps is served only built on androidx
 * and needs Google Play services). The target and zoom kept by the GoogleMap stand-in.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
