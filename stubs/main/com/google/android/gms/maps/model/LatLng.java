/*
 * Stand-in for the Google Maps LatLng (play-services-maps is served only built on androidx and needs
 * Google Play services). A plain pair of coordinates in degrees.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
