/*
 * Stand-in for the Google Maps SupportMapFragment (play-services-maps is served only built on androidx
 * and needs Google Play services). It shows a plain grey view and hands its GoogleMap stand-in to
 * getMapAsync callers on the main thread, the same instance on every call.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(Color.LTGRAY);
		return view;
	}

	/**
	 * Like the real one, the callback never runs inside this call: it is posted to the main thread.
	 */
	public void getMapAsync(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onMapReady(map);
			}
		});
	}
}
