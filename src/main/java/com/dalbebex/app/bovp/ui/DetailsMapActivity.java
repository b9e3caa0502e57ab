/*
 * Shows one place on a map, with an overlay of its name, address and distance and a menu item for
 * driving directions. onCreate reads the place from the launching intent and adds the map fragment
 * only on first creation. onPostCreate runs later, gets the map from that fragment, drops a single
 * marker with a custom info window, centers the camera on it and fills the overlay text views. The
 * directions item hands a map URL built from the address to an app chooser.
 */
package com.dalbebex.app.bovp.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fenrario.bestof.R;
import com.dalbebex.app.bovp.maps.BovpInfoWindowAdapter;
import com.dalbebex.app.bovp.model.VpLocation;
import com.dalbebex.app.bovp.ui.fragment.DetailsMapFragment;
import com.dalbebex.core.VvmFragmentActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class DetailsMapActivity extends VvmFragmentActivity {
	
	/**
	 * Zoom level for the camera position built in onPostCreate.
	 */
	public static final int DEFAULT_ZOOM = 14;
	/**
	 * The place passed in by the caller; the marker, the overlay and the directions URL all read
	 * from it.
	 */
	private VpLocation mBestOfDetails;
	private GoogleMap mMap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		
		Intent intent = getIntent();
        // Callers must put this extra; onPostCreate reads its coordinates without a null check.
        mBestOfDetails = intent.getParcelableExtra("bestOfDetails");

		// After recreation the fragment manager restores the map fragment itself, so adding it
		// again would stack a second one in the container.
		if (savedInstanceState == null) {
	    	FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			DetailsMapFragment fragment = new DetailsMapFragment();

			// Add the map fragment to its container view
	    	transaction.add(R.id.fragment_map, fragment); 
			
			// Commit the transaction
	    	transaction.commit();
		}
			
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The cast requires the fragment in the map container to be a SupportMapFragment.
		mMap = ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_map)).getMap();
        LatLng latlng = new LatLng(mBestOfDetails.getLatitude(), mBestOfDetails.getLongitude());
        // Tilt and bearing of zero give a flat, north-up view.
        CameraPosition camPosition = new CameraPosition(latlng, DEFAULT_ZOOM, 0, 0);

        // The info window adapter looks up a tapped marker's place in this map; here it holds one
        // entry.
        HashMap<Marker, VpLocation> markers = new HashMap<Marker, VpLocation>();
        Marker m = mMap.addMarker(new MarkerOptions()
        	.position(latlng)
			.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker_details)));
    	markers.put(m, mBestOfDetails);

        // Create the custom info window.
        BovpInfoWindowAdapter bovpInfoWindowAdapter = new BovpInfoWindowAdapter(this, markers);
        mMap.setInfoWindowAdapter(bovpInfoWindowAdapter);
        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(camPosition));
        
        // Show the details overlay.
        findViewById(R.id.map_details_overlay).setVisibility(View.VISIBLE);
        
        // Set the fields.
        TextView name = (TextView)findViewById(R.id.name);
        name.setText(mBestOfDetails.getTitle());
        
        TextView address = (TextView)findViewById(R.id.address);
        address.setText(mBestOfDetails.getAddress());
        
        TextView cityStateZip = (TextView)findViewById(R.id.city_state_zip);
        // Yields text such as "Springfield, IL 62701".
        cityStateZip.setText(mBestOfDetails.getCity() + ", " + 
        		mBestOfDetails.getState() +  " " + mBestOfDetails.getZip());
        
        TextView distance = (TextView)findViewById(R.id.distance);
        distance.setText(mBestOfDetails.getDistance());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.options_directions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Home and directions report the item as handled; only the default case defers to the
		// superclass.
		boolean result = true;
		
		switch (item.getItemId()) {
		case android.R.id.home:
		    finish();
			break;
		case R.id.options_list_directions: // Directions
			// Launch the activity.
			String URL;
			try {
				// Encoding keeps spaces and commas intact in the query value, so "12 Main St"
				// becomes "12+Main+St".
				URL = "http://maps.google.com/maps?daddr="
						+ URLEncoder.encode(mBestOfDetails.getAddress(), "UTF-8");

				Intent route = new Intent(Intent.ACTION_VIEW,
						Uri.parse(URL));
				startActivity(Intent.createChooser(route, Html.fromHtml("Directions to: " + mBestOfDetails.getTitle())));
			} catch (UnsupportedEncodingException e) {
				// If encoding fails nothing is launched, but the item is still reported as
				// handled.
				e.printStackTrace();
			}

			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}
}
