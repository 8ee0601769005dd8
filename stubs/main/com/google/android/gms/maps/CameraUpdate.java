/*
 * Stand-in for the Google Maps CameraUpdate (play-services-maps is served only built on androidx and
 * needs Google Play services). Holds the camera position that GoogleMap.moveCamera applies.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

	final CameraPosition position;

	CameraUpdate(CameraPosition position) {
		this.position = position;
	}
}
