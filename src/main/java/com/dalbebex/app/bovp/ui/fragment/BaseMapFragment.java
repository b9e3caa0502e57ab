/*
 * Wraps the map view in a frame with a centred progress bar, which owners show or hide while
 * loading. updateMap rebuilds the markers and creates a marker-to-location map that both the info
 * window adapter and the click listener read. Registered listeners receive the location behind a
 * tapped info window.
 */
package com.dalbebex.app.bovp.ui.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fenrario.bestof.R;
import com.dalbebex.app.bovp.maps.BovpInfoWindowAdapter;
import com.dalbebex.app.bovp.model.VpLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Map of a result list: one marker per location with the app's info window. Tapping an info
 * window tells the listeners which location it shows.
 */
public class BaseMapFragment extends SupportMapFragment {

	public interface OnMapItemSelectedListener {
		void onMapItemSelected(VpLocation location);
	}

	/**
	 * Pixels of margin left around the markers when the camera fits them.
	 */
	private static final int BOUNDS_PADDING = 100;

	private final List<OnMapItemSelectedListener> mListeners = new ArrayList<OnMapItemSelectedListener>();
	private ProgressBar mProgressBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout frame = new FrameLayout(inflater.getContext());
		// The frame is passed as the container for layout params, and the map is added first so
		// the progress bar draws on top of it.
		frame.addView(super.onCreateView(inflater, frame, savedInstanceState));
		mProgressBar = new ProgressBar(inflater.getContext());
		// The bar stays hidden until showProgressBar; before onCreateView the field is null, so
		// show and hide do nothing.
		mProgressBar.setVisibility(View.GONE);
		frame.addView(mProgressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		return frame;
	}

	public void addMapItemSelectedListener(OnMapItemSelectedListener listener) {
		// A listener added twice is kept once, so it is notified once per tap.
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeMapItemSelectedListener(OnMapItemSelectedListener listener) {
		mListeners.remove(listener);
	}

	public void showProgressBar() {
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}

	public void hideProgressBar() {
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.GONE);
		}
	}

	/** Replaces the markers with one per location and fits the camera around them. */
	public void updateMap(List<VpLocation> locations) {
		GoogleMap map = getMap();
		// Until the map is available the call does nothing, and markers from an earlier call stay.
		if (map == null) {
			return;
		}
		// Old markers are cleared, so the map shows only this list; a null or empty list leaves it
		// empty.
		map.clear();
		// A new map is built on every call and captured by the adapter and the listener below, so
		// taps on markers resolve to this call's locations only.
		final HashMap<Marker, VpLocation> markers = new HashMap<Marker, VpLocation>();
		LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		if (locations != null) {
			for (VpLocation location : locations) {
				LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
				markers.put(map.addMarker(new MarkerOptions().position(position).title(location.getTitle())
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker_details))), location);
				bounds.include(position);
			}
		}
		map.setInfoWindowAdapter(new BovpInfoWindowAdapter(getActivity(), markers));
		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				VpLocation location = markers.get(marker);
				// Iterating a copy lets a listener remove itself during the callback without a
				// ConcurrentModificationException.
				for (OnMapItemSelectedListener listener : new ArrayList<OnMapItemSelectedListener>(mListeners)) {
					listener.onMapItemSelected(location);
				}
			}
		});
		// An empty bounds builder cannot be built, so the camera moves only when at least one
		// marker was added; with one location the bounds shrink to a single point.
		if (!markers.isEmpty()) {
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), BOUNDS_PADDING));
		}
	}
}
