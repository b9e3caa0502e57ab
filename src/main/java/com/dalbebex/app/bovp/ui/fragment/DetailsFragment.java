/*
 * Shows one place and reports the user's actions to its owners. The host calls setBestOfDetails
 * and later setHasReviews. Each redraws through show, which needs both the view and a location, so
 * whichever arrives last fills the screen. The bookmark state chooses which of two bookmark items
 * the options menu shows. Map taps go to registered listeners, and vote and award taps go to the
 * host activity when it implements those interfaces.
 */
package com.dalbebex.app.bovp.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.fenrario.bestof.R;
import com.dalbebex.app.bovp.model.BestOf;
import com.dalbebex.app.bovp.model.BestOfAward;
import com.dalbebex.app.bovp.model.Quicktips;
import com.dalbebex.app.bovp.model.Reviews;
import com.dalbebex.app.bovp.model.VpLocation;
import com.dalbebex.app.bovp.ui.QuicktipsActivity;
import com.dalbebex.app.bovp.util.BookmarksHelper;
import com.dalbebex.app.bovp.util.IDetailsFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one place: its fields, awards, reviews and quick tips, with map, vote and add-a-tip
 * actions. Its options menu offers bookmarking and sharing.
 */
public class DetailsFragment extends BaseFragment implements IDetailsFragment {

	public interface OnBookmarkClickListener {
		void onBookmarkClick(BestOf bestOfDetails);
	}

	public interface OnMapClickListener {
		void onMapClick(VpLocation bestOfDetails);
	}

	public interface OnVoteClickListener {
		void onVoteClick();
	}

	public interface OnSourceClickListener {
		void onSourceClick(String url);
	}

	/**
	 * Any number of map listeners can register, while vote and source each have a single listener
	 * taken from the host in onAttach.
	 */
	private final List<OnMapClickListener> mMapClickListeners = new ArrayList<OnMapClickListener>();
	private OnVoteClickListener mVoteClickListener;
	private OnSourceClickListener mSourceClickListener;
	private VpLocation mLocation;
	/**
	 * Decides which of the two bookmark menu items is visible.
	 */
	private boolean mBookmarked;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof OnVoteClickListener) {
			mVoteClickListener = (OnVoteClickListener) activity;
		}
		if (activity instanceof OnSourceClickListener) {
			mSourceClickListener = (OnSourceClickListener) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the options menu callbacks below are never invoked for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_details, container, false);
		v.findViewById(R.id.button_map).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Iterating a copy lets a listener unregister during the callback.
				for (OnMapClickListener listener : new ArrayList<OnMapClickListener>(mMapClickListeners)) {
					listener.onMapClick(mLocation);
				}
			}
		});
		v.findViewById(R.id.button_vote).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mVoteClickListener != null) {
					mVoteClickListener.onVoteClick();
				}
			}
		});
		v.findViewById(R.id.button_add_tip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), QuicktipsActivity.class);
				// Passes the place's objid under "location" to the tips screen, so a place must be
				// set before the button is tapped.
				intent.putExtra("location", mLocation.getObjid());
				startActivity(intent);
			}
		});
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Covers details that were set before the view existed.
		show();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.options_details, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Exactly one of the two items shows: the plain one when the place is not bookmarked, the
		// "on" one when it is.
		menu.findItem(R.id.options_list_bookmark).setVisible(!mBookmarked);
		menu.findItem(R.id.options_list_bookmark_on).setVisible(mBookmarked);
	}

	public void addMapClickListener(OnMapClickListener listener) {
		if (!mMapClickListeners.contains(listener)) {
			mMapClickListeners.add(listener);
		}
	}

	public void removeMapClickListener(OnMapClickListener listener) {
		mMapClickListeners.remove(listener);
	}

	/** The first place given also sets the bookmark state, from the server's flag or the local bookmarks. */
	@Override
	public void setBestOfDetails(VpLocation location) {
		// Only the first non-null place sets the flag, from the server's flag or the device's
		// bookmarks. Later calls keep whatever setBookmarkOn or setBookmarkOff chose.
		if (mLocation == null && location != null) {
			mBookmarked = location.hasBookmark()
					|| new BookmarksHelper(getActivity()).hasBookmark(location.getObjid());
		}
		mLocation = location;
		show();
	}

	/** The server's reviews, tips, awards and bookmark flag have reached the place. */
	public void setHasReviews() {
		// The server's flag can only turn the bookmark on, and the menu is invalidated so it is
		// prepared again.
		if (mLocation != null && mLocation.hasBookmark()) {
			setBookmarkOn();
			getActivity().supportInvalidateOptionsMenu();
		}
		show();
	}

	/**
	 * The menu does not update by itself; callers invalidate it after toggling.
	 */
	public void setBookmarkOn() {
		mBookmarked = true;
	}

	public void setBookmarkOff() {
		mBookmarked = false;
	}

	private void setText(View v, int id, String text) {
		((TextView) v.findViewById(id)).setText(text);
	}

	private void show() {
		View v = getView();
		if (v == null || mLocation == null) {
			return;
		}
		setText(v, R.id.name, mLocation.getTitle());
		// Type "Restaurant" with cuisine "Thai" gives "Restaurant, Thai"; an empty cuisine gives
		// "Restaurant".
		setText(v, R.id.category, mLocation.getCuisine().length() > 0
				? mLocation.getLocationType() + ", " + mLocation.getCuisine() : mLocation.getLocationType());
		setText(v, R.id.price, mLocation.getPrice());
		((RatingBar) v.findViewById(R.id.rating)).setRating((float) mLocation.getRatingAverage());
		setText(v, R.id.address, mLocation.getAddress());
		// Joined as city, state and zip, for example "Austin, TX 78701".
		setText(v, R.id.city_state_zip, mLocation.getCity() + ", " + mLocation.getState() + " " + mLocation.getZip());
		setText(v, R.id.phone, mLocation.getPhone());
		setText(v, R.id.hours, mLocation.getHours());
		setText(v, R.id.distance, mLocation.getDistance());
		setText(v, R.id.description, mLocation.getDescription());

		LinearLayout awards = (LinearLayout) v.findViewById(R.id.awards);
		// Rows are cleared before being added, so repeated calls to show do not duplicate them.
		awards.removeAllViews();
		for (final BestOfAward award : mLocation.getAwards()) {
			// Year 2012, winner, "Best Pizza" gives "2012 Winner: Best Pizza"; tapping the row
			// hands the award's share link to the source listener.
			TextView row = addRow(awards, award.getYear() + (award.isWinner() ? " Winner: " : " Finalist: ") + award.getName());
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mSourceClickListener != null) {
						mSourceClickListener.onSourceClick(award.getShareLink());
					}
				}
			});
		}
		LinearLayout reviews = (LinearLayout) v.findViewById(R.id.reviews);
		reviews.removeAllViews();
		for (Reviews review : mLocation.getReviews()) {
			// Reads like "ann (4/5): Great food".
			addRow(reviews, review.getUsername() + " (" + review.getRating() + "/5): " + review.getReview());
		}
		LinearLayout tips = (LinearLayout) v.findViewById(R.id.tips);
		tips.removeAllViews();
		for (Quicktips tip : mLocation.getQuicktips()) {
			addRow(tips, tip.getUsername() + ": " + tip.getTip());
		}
	}

	private TextView addRow(LinearLayout parent, String text) {
		TextView row = new TextView(parent.getContext());
		row.setText(text);
		// setPadding takes pixels, so rows get 6 px above and below on any screen density.
		row.setPadding(0, 6, 0, 6);
		parent.addView(row);
		return row;
	}
}
