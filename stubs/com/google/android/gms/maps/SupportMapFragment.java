/*
 * Stand-in for Google Play services' SupportMapFragment, which can't be had here. Its view is an
 * empty, light grey FrameLayout where the map would be; getMap() hands out the stand-in GoogleMap,
 * which draws nothing but keeps what is put on it. Once the view is attached, the map reports its
 * first camera change, as a real map does once it is laid out.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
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
		view.setBackgroundColor(Color.rgb(0xe8, 0xe8, 0xe0));
		view.post(new Runnable() {
			@Override
			public void run() {
				map.cameraChanged();
			}
		});
		return view;
	}

	/**
	 * Never null here, unlike the library's, which can give null before the map is ready.
	 */
	public GoogleMap getMap() {
		return map;
	}
}
