/*
 * Balloon view for the older map overlay. setupView inflates the shared balloon layout into the
 * balloon's parent and caches its child views in fields. setBalloonData copies one overlay item's
 * values into those cached views each time a balloon is shown. The fields stay null until
 * setupView runs, so setBalloonData depends on that call coming first.
 */
package com.dalbebex.app.bovp.maps;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;
import com.fenrario.bestof.R;
import com.readystatesoftware.mapviewballoons.BalloonOverlayView;

/**
 *
 * Layout view for a "balloon" overlay.  The view shows a
 * location's award, name, price, type, rating, winner
 * and distance.
 *
 * @param <Item> overlay item class
 */
public class ListMapBalloonOverlayView<Item extends OverlayItem>
	extends BalloonOverlayView<ListMapOverlayItem>
{
	private TextView mAward;
	private TextView mName;
	private TextView mPrice;
	private TextView mLocationType;
	private RatingBar mRating;
	private TextView mWinner;
	private TextView mDistance;


	public ListMapBalloonOverlayView(Context context, int balloonBottomOffset)
	{
		// Passes the bottom offset unchanged to the library base class.
		super(context, balloonBottomOffset);
	}

	@Override
	protected void setupView(Context context, final ViewGroup parent)
    {
    	Log.d("ListMapBalloonOverlayView", "setupView()");

		final LayoutInflater inflater = (LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a non-null parent, inflate attaches the layout and returns the parent, so the
		// lookups below search the parent's whole tree.
		View v = inflater.inflate(R.layout.map_balloon_overlay, parent);

        mAward = (TextView) v.findViewById(R.id.balloon_item_award);
        mName = (TextView) v.findViewById(R.id.balloon_item_name);
        mPrice = (TextView) v.findViewById(R.id.balloon_item_price);
        mLocationType = (TextView) v.findViewById(R.id.balloon_item_location_type);
        mRating = (RatingBar) v.findViewById(R.id.balloon_item_rating);
        mWinner = (TextView) v.findViewById(R.id.balloon_item_winner);
        mDistance = (TextView) v.findViewById(R.id.balloon_item_distance);

    }

    @Override
	protected void setBalloonData(final ListMapOverlayItem item, final ViewGroup parent)
    {
        Log.d("ListMapBalloonOverlayView", "setBalloonData()");
        // Every cached view is overwritten on each call, so no text from a previously shown item
        // survives.
        mAward.setText(item.getAward());

        mName.setText(item.getName());
        mPrice.setText(item.getPrice());
        mLocationType.setText(item.getLocationType());
        // The item's double rating is narrowed to float for the RatingBar.
        mRating.setRating((float)item.getRating());
        mWinner.setText(item.getWinner());
        mDistance.setText(item.getDistance());
    }
}
