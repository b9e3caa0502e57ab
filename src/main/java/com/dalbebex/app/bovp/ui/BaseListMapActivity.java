package com.dalbebex.app.bovp.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fenrario.bestof.R;
import com.dalbebex.app.bovp.BovpApplication;
import com.dalbebex.app.bovp.maps.BovpInfoWindowAdapter;
import com.dalbebex.app.bovp.model.VpLocation;
import com.dalbebex.core.VvmFragmentActivity;

import java.util.HashMap;
import java.util.List;

/**
 * This class displays a map representation of a list of locations.
 * 
 * @see VpLocation
 */
public abstract class BaseListMapActivity extends VvmFragmentActivity {
	/**
	 * The padding is in pixels around the bounds of all markers.
	 */
	private static final int DEFAULT_BOUNDS_PADDING = 100;
	
	protected GoogleMap mMap;
	
	/** 
	 * A map of markers to locations.<br>
	 *
	 *		Contains a key-value pair where the key is a Marker and the value is
	 *		the VpLocation it shows. The current location marker maps to null.
	 */
	private HashMap<Marker, VpLocation> mMarkers;
	private List<VpLocation> mBestOf;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_map);
		
		//get action bar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		
		//get the data and populate the map
		mBestOf = getIntent().getParcelableArrayListExtra("bestOf");
		
		BovpApplication.gaTrackerHelper.recordEventHit(this, BovpApplication.mSelectedMarketId + "-search/explore", "map", "view", 0);
	}
	
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The overlays are built here, after the layout's map fragment is attached, so
		// findFragmentById can find it.
		setMapOverlays();
	}
	
	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragmentActivity#onCreateOptionsMenu(com.actionbarsherlock.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.options_search_list, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragmentActivity#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = true;
		
		//handle the various actions
		switch (item.getItemId()) {
			case R.id.options_list_search:
				//go to the search activity
				final Intent activityIntent = new Intent();
				activityIntent.setClass(this, SearchActivity.class);
				startActivity(activityIntent);
				break;
			case R.id.options_map_list:
			case android.R.id.home:
				this.finish();
				break;
			default:
				flag = super.onOptionsItemSelected(item);
				break;
		}
		
		return flag;
	}
	
	/**
	 * Creates the marker bitmap for the item at the specified index,
	 * with the index drawn over it.
	 * 
	 * @param position
	 *            the index of the item in the list of locations
	 * @return a Bitmap for the map marker of the item
	 */
	private Bitmap createItemizedOverlayDrawable(int position) {
		//use the base drawable for this activity
		Resources res = this.getResources();
		
		// Resource bitmaps decode immutable, so a mutable ARGB_8888 copy is needed for the Canvas
		// to draw on.
		Bitmap baseBitmap = BitmapFactory.decodeResource(res,
			this.getMapMarkerDrawableId()).copy(Bitmap.Config.ARGB_8888, true);
		
		int textXCord;
		// The x offset shrinks as digits are added so the label stays roughly centered: 3 digits
		// at 12dp, 2 at 16dp, 1 at 20dp. At density 2.0, 20dp is 40px.
		if (position >= 100) {
			textXCord = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
					getResources().getDisplayMetrics());
		} else if (position >= 10) {
			textXCord = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
					getResources().getDisplayMetrics());
		} else {
			textXCord = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
					getResources().getDisplayMetrics());
		}
		// The text baseline sits at half the marker height.
		int textYCord = baseBitmap.getHeight() / 2;
		
		//create the text
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.WHITE);
		int textSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
				getResources().getDisplayMetrics());
		paint.setTextSize(textSize);
		
		//create the canvas and draw the text
		Canvas canvas = new Canvas(baseBitmap);
		
		//if the position is 0, draw a star instead of the number
		if (position == 0)
			canvas.drawText("*", textXCord, textYCord, paint);
		else if (position > 0)
			canvas.drawText(String.valueOf(position), textXCord, textYCord, paint);
		
		//return the new bitmap
		return baseBitmap;
	}
	
	public void setMapOverlays() {
		//get the map object from the support map fragment
		final SupportMapFragment mapFragment =
				(SupportMapFragment)this.getSupportFragmentManager().findFragmentById(R.id.fragment_map);
		
		mMap = mapFragment.getMap();
		
		mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				//consume the click for the current location marker, which has no location
				return mMarkers.get(marker) == null;
			}
		});
		
		//reset the map
		mMap.clear();
		
		//create a map to store the item info
		mMarkers = new HashMap<Marker, VpLocation>();
		
		//create the builder so we can display a zoom level that shows all of the
		//overlays.
		LatLngBounds.Builder boundBuilder = new LatLngBounds.Builder();
		
		//add the current location as the first marker
		final BovpApplication app = (BovpApplication)this.getApplication();
		LatLng cur = new LatLng(
			app.getLocation().getLatitude(),
			app.getLocation().getLongitude());
		
		//create the marker for our location and add it to the map
		Bitmap currentLocationDrawable = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.ic_map_marker_details).copy(Bitmap.Config.ARGB_8888, true);
		
		Marker marker = mMap.addMarker(new MarkerOptions()
				.position(cur)
				.icon(BitmapDescriptorFactory.fromBitmap(currentLocationDrawable)));
		// The current location marker is stored with a null value, which the click listener and
		// info window adapter rely on.
		mMarkers.put(marker, null);
		
		//if there are no preloaded items, just show the map centered on the
		//user's location. The index ranges below leave out one item, so a single item gives
		//no marker either, and bounds without a point cannot be built.
		if (mBestOf != null && mBestOf.size() > 1) {
			int startIndex;
			int endIndex;
			
			//the set of preloaded locations may not ever have a sponsored item, check for that and
			//alter the start and end indexes accordingly.
			final VpLocation firstLocation = mBestOf.get(0);
			// A sponsored first item gives markers for indices 0 to size-2, and otherwise for 1 to
			// size-1. For example, size 5 gives 0–3 or 1–4. Labels use the list index, so a
			// sponsored first item gets the star.
			if (firstLocation != null && firstLocation.isSponsored()) {
				startIndex = 0;
				endIndex = mBestOf.size() - 1;
			} else {
				//otherwise skip the first item
				startIndex = 1;
				endIndex = mBestOf.size();
			}
			
			//create a marker for each location
			for (int i = startIndex; i < endIndex; i++) {
				VpLocation location = mBestOf.get(i);
				
				//set the LatLng
				LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
				
				//get the image to use based on the index
				Bitmap indexMapMarker = createItemizedOverlayDrawable(i);
				
				//add a marker for this location
				marker = mMap.addMarker(new MarkerOptions()
						.position(latlng)
						.icon(BitmapDescriptorFactory.fromBitmap(indexMapMarker)));
				
				//add the key-value mapping for the marker
				mMarkers.put(marker, location);
				
				//add the location to the bounds builder
				boundBuilder.include(latlng);
			}
			
			//create the bounds for the current locations
			final LatLngBounds bounds = boundBuilder.build();
			
			
			//set the InfoWindow adapter
			BovpInfoWindowAdapter bovpInfoWindowAdapter = new BovpInfoWindowAdapter(this, mMarkers);
			
			mMap.setInfoWindowAdapter(bovpInfoWindowAdapter);
			
			//add the camera change listener. Once this is received, we'll update
			//the bounds to show all of the locations
			mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition cameraPosition) {
					// newLatLngBounds is applied only after the first camera change, once the map
					// has its size. The listener then removes itself so later pans are not snapped
					// back.
					mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, DEFAULT_BOUNDS_PADDING));
					mMap.setOnCameraChangeListener(null);
				}
			});
			
			//zoom out to trigger the camera change
			mMap.moveCamera(CameraUpdateFactory.zoomOut());
		} else {
			//there are no items to display, but we can still put the default marker
			//to indicate the user's current location
			boundBuilder.include(cur);
			
			mMap.moveCamera(CameraUpdateFactory.newLatLng(cur));
		}
		
		//add the InfoWindowClick listener. This opens the details of the location in the InfoWindow
		mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				//get the VpLocation for the marker
				final VpLocation location = mMarkers.get(marker);
				
				//start the activity
				final Intent locationDetailsIntent = new Intent();
				locationDetailsIntent.setClass(BaseListMapActivity.this, DetailsActivity.class);
				locationDetailsIntent.putExtra("bestOf", (Parcelable)location);
				startActivity(locationDetailsIntent);
			}
		});
	}
	
	/**
	 * Replacing the list takes effect only when setMapOverlays runs again.
	 */
	public void setBestOf(List<VpLocation> bestOf) {
		this.mBestOf = bestOf;
	}
	
	/**
	 * Returns the drawable resource id to be used for each location marker on the map.
	 * 
	 * @return the appropriate drawable resource
	 */
	protected abstract int getMapMarkerDrawableId();
}
