/*
 * Holds the overlay items for the older map view and feeds them to the balloon overlay base class
 * through size and createItem. Tapping a balloon opens the details screen. Items live in an
 * internal list, and the base class is told to re-read that list after each addition.
 */
package com.dalbebex.app.bovp.maps;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;
import com.readystatesoftware.mapviewballoons.BalloonOverlayView;
import com.dalbebex.app.bovp.ui.DetailsActivity;

import java.util.ArrayList;

public class ListMapItemizedOverlay<Item extends OverlayItem>
    extends BalloonItemizedOverlay<ListMapOverlayItem>
{
	private final ArrayList<ListMapOverlayItem> mOverlays = new ArrayList<ListMapOverlayItem>();
	private final MapView mMapView;

	public ListMapItemizedOverlay(Drawable defaultMarker, MapView mapView)
	{
		// boundCenter sets the marker drawable's bounds so that its centre sits on each item's
		// point.
		super(boundCenter(defaultMarker), mapView);
		this.mMapView = mapView;
	}

	public void addOverlay(final ListMapOverlayItem overlay)
	{
		this.mOverlays.add(overlay);
		// populate makes the base class read every item again through size and createItem; without
		// it a newly added item is not drawn.
		populate();
	}

	@Override
	protected boolean onBalloonTap(final int index, final ListMapOverlayItem item)
	{
    	Context context = mMapView.getContext();
		Intent i = new Intent();
		i.setClass(context, DetailsActivity.class);
		// The wrapped location travels to the details screen under the bestOf extra as a
		// Parcelable.
		i.putExtra("bestOf", (Parcelable) item.getVpLocation());
		context.startActivity(i);
		// Returning true marks the tap as handled.
		return true;
	}

	@Override
	protected ListMapOverlayItem createItem(final int i)
	{
		return this.mOverlays.get(i);
	}

	@Override
	public int size()
	{
		return this.mOverlays.size();
	}

	@Override
	protected BalloonOverlayView<ListMapOverlayItem> createBalloonOverlayView()
	{
		return new ListMapBalloonOverlayView<Item>(getMapView().getContext(),
				getBalloonBottomOffset());
	}
}
