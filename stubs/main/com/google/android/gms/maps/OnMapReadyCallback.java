/*
 * Stand-in for the Google Maps callback of the same name (play-services-maps is served only built on
 * androidx and needs Google Play services). Receives the map once it is ready.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

	void onMapReady(GoogleMap map);
}
