/*
 * Stand-in for the geocoding server behind android.location.Geocoder, which this machine lacks and
 * Robolectric does not shadow for getFromLocationName(String, int). This Robolectric shadow answers a
 * name with one Address placed in France at a point derived from the text, so that different
 * addresses land on different points. Registered in robolectric.properties, it replaces Robolectric's
 * own Geocoder shadow, hence isPresent() is kept true here as Robolectric's says.
 */
package com.obnezo.vega.stubs;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class ShadowGeocoder {

	// Metropolitan France, in degrees.
	private static final double MIN_LAT = 42.3;
	private static final double MAX_LAT = 51.1;
	private static final double MIN_LNG = -4.8;
	private static final double MAX_LNG = 8.2;

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	/**
	 * Case and runs of blanks or newlines do not matter, so "1 rue X 75001 Paris" and
	 * "1 rue X\n75001\nParis" give the same point. A blank name gives an empty list.
	 */
	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) {
		List<Address> addressList = new ArrayList<Address>();
		if (locationName == null || locationName.trim().isEmpty()) {
			return addressList;
		}

		String text = locationName.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);

		// 64-bit FNV-1a: the high half gives the latitude, the low half the longitude.
		long hash = 0xcbf29ce484222325L;
		for (int i = 0; i < text.length(); i++) {
			hash ^= text.charAt(i);
			hash *= 0x100000001b3L;
		}
		double latFraction = (hash >>> 32) / 4294967296.0;
		double lngFraction = (hash & 0xffffffffL) / 4294967296.0;

		Address address = new Address(Locale.getDefault());
		address.setLatitude(MIN_LAT + latFraction * (MAX_LAT - MIN_LAT));
		address.setLongitude(MIN_LNG + lngFraction * (MAX_LNG - MIN_LNG));
		addressList.add(address);
		return addressList;
	}
}
