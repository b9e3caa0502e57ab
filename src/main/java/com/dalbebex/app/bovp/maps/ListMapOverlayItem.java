/*
 * Wraps one location as a map overlay item at a given point. It keeps the location and exposes its
 * award, title, price, type, rating and distance as display values for the balloon view.
 */
package com.dalbebex.app.bovp.maps;

import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.dalbebex.app.bovp.model.VpLocation;

public class ListMapOverlayItem extends OverlayItem
{
    private final VpLocation mBestOf;

	public ListMapOverlayItem(final GeoPoint point, final VpLocation bestOf)
	{
		/* Uses the first award's name as title and the location title as snippet. */
		super(point, bestOf.getAwards().get(0) != null ? bestOf.getAwards().get(0).getName() : "", bestOf.getTitle());
		Log.d("ListMapOverlayItem", "contructor");
		mBestOf = bestOf;
	}

	public String getAward()
	{
		// Only the first award is read; a null first entry yields an empty string instead of a
		// name.
		return mBestOf.getAwards().get(0) != null ? mBestOf.getAwards().get(0).getName() : "";
	}

	public String getName()
	{
		return mBestOf.getTitle();
	}

	public String getPrice()
	{
		return mBestOf.getPrice();
	}

	public String getLocationType(){
		return mBestOf.getLocationType();
	}

	public double getRating(){
		return mBestOf.getRatingAverage();
	}

	public String getWinner() {
		return mBestOf.getAwards().get(0) != null ? mBestOf.getAwards().get(0).getName() : "";
	}

	public String getRunnerUp() {
		// Reads the award finalist rather than the award list, giving an empty string when there
		// is none.
		return mBestOf.getAwardFinalist() != null ? mBestOf.getAwardFinalist().getName() : "";
	}

	public String getDistance() {
		return mBestOf.getDistance();
	}

	public VpLocation getVpLocation() {
		return mBestOf;
	}
}
