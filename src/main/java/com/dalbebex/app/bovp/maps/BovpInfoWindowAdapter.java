/*
 * Supplies the Google Maps info window for a marker. It looks the marker up in a
 * marker-to-location map supplied by the caller and fills one balloon layout with the location's
 * award, winner year, name, price, type, rating, distance and flag image. The constructor inflates
 * that layout once. getInfoWindow then refills and returns the same view for every marker, so each
 * call must set or reset every field it touches.
 */
package com.dalbebex.app.bovp.maps;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.fenrario.bestof.R;
import com.dalbebex.app.bovp.model.VpLocation;

import java.util.HashMap;

public class BovpInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
	private static final String LOGTAG = "BovpInfoWindowAdapter";
	/**
	 * Held by reference, not copied, so entries the caller adds later are found on the next
	 * lookup.
	 */
	private final HashMap<Marker, VpLocation> mMarkers;
	private final Activity mContext;
	/**
	 * The single view that is reused for every info window this adapter returns.
	 */
	private final View mLayout;


	public BovpInfoWindowAdapter(Activity activity,
			HashMap<Marker, VpLocation> markers) {
		super();
		this.mContext = activity;
		this.mMarkers = markers;
		this.mLayout = this.mContext.getLayoutInflater().inflate(
				R.layout.map_balloon_overlay, null);
	}


	/**
	 * Not consulted by the map while getInfoWindow returns a view, which it does for every marker.
	 */
	public View getInfoContents(Marker marker) {
		return null;
	}


	public View getInfoWindow(Marker marker) {
		// A marker missing from the map skips all filling, so the returned layout still shows
		// whatever the previous call put in it.
		VpLocation loc = this.mMarkers.get(marker);

		if (loc != null) {
			TextView award = (TextView) mLayout
					.findViewById(R.id.balloon_item_award);
			// Only the first award is shown; a location that reports an award but holds an empty
			// list takes the hidden branch.
			if (loc.hasAward() && loc.getAwards().size() > 0) {

				award.setVisibility(View.VISIBLE);
				award.setText(loc.getAwards().get(0).getName());

				final TextView winner = (TextView) mLayout
						.findViewById(R.id.balloon_item_winner);
				winner.setVisibility(View.VISIBLE);
				// The year gets a Winner suffix, so a year value Y reads "Y Winner".
				winner.setText(loc.getAwards().get(0).getYear() + " Winner");
			} else {
				award.setVisibility(View.GONE);

				final TextView winner = (TextView) mLayout
						.findViewById(R.id.balloon_item_winner);
				winner.setVisibility(View.GONE);
			}

			// Name, price, type, rating and distance are set on every call, overwriting the values
			// of the previously shown marker.
			final TextView name = (TextView) mLayout
					.findViewById(R.id.balloon_item_name);
			name.setText(loc.getTitle());

			final TextView price = (TextView) mLayout
					.findViewById(R.id.balloon_item_price);
			price.setText(loc.getPrice());

			final TextView category = (TextView) mLayout
					.findViewById(R.id.balloon_item_location_type);
			category.setText(loc.getLocationType());

			final RatingBar rating = (RatingBar) mLayout
					.findViewById(R.id.balloon_item_rating);
			// The average rating is narrowed from double to float for the RatingBar.
			rating.setRating((float) loc.getRatingAverage());

			final TextView distance = (TextView) mLayout
					.findViewById(R.id.balloon_item_distance);
			distance.setText(loc.getDistance());

			final ImageView flagged = (ImageView) mLayout
					.findViewById(R.id.balloon_flagged_image);
			// A critics pick takes precedence over recommended when both are set.
			if (loc.hasCriticsPick()) {
				flagged.setImageResource(R.drawable.critics_pick);
			} else if (loc.hasRecommended()) {
				flagged.setImageResource(R.drawable.recommended);
			} else {
				// the layout is reused, so clear the flag of a previous marker
				flagged.setImageDrawable(null);
			}
		}

		return mLayout;
	}
}
