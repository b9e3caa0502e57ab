/*
 * Shared base for paged activity lists: it holds the rows, the page counter and the adapter, and
 * draws each row. A subclass's updateResults fetches a page into mActivity and calls addToList,
 * which binds or refreshes the adapter and advances mPage. The scroll listener and the list footer
 * both call updateResults again to load the next page, and resetPage starts the paging over. Item
 * clicks go to every registered OnActivitySelectedListener.
 */
package com.dalbebex.app.bovp.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrario.bestof.R;
import com.dalbebex.app.bovp.BovpApplication;
import com.dalbebex.app.bovp.cache.BitmapCacheHelper;
import com.dalbebex.app.bovp.io.BovpApiClient;
import com.dalbebex.app.bovp.model.Activity;
import com.dalbebex.app.bovp.task.ImageProcessorTask;
import com.dalbebex.app.bovp.ui.SettingsActivity;
import com.dalbebex.core.VvmListFragment;
import com.dalbebex.myvoicenation.MyVoiceNation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class BaseActivityListFragment extends VvmListFragment {

	/**
	 * Holds a row's text views and is stored as the row's tag, so a recycled row does not search
	 * for them again.
	 */
	static class ViewHolder {
		private TextView location;
		private TextView activity;
		private TextView user;
		private TextView time;
		private TextView distance;
	}

	/**
	 * 1-based number of the page the next request asks for.
	 */
	protected int mPage = 1;

	protected int mCount = 20;

	/**
	 * The adapter wraps this same list, so adding to it and calling notifyDataSetChanged shows the
	 * new rows.
	 */
	protected List<Activity> mActivity;
	protected String mUserId;

	protected ActivityListAdapter mActivityListAdapter;

	public interface OnActivitySelectedListener {
		public void onActivitySelected(Activity activity);
	}

	protected final List<OnActivitySelectedListener> mListeners = new ArrayList<OnActivitySelectedListener>();
	protected String mBookmarksSort = "date";
	protected BovpApiClient apiClient;

	protected BitmapCacheHelper mBitmapCacheHelper;
	protected Boolean mIdle = true;

	protected AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				mIdle = true;
			} else {
				mIdle = false;
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			// Nothing happens at the very top of the list or while it is empty.
			if (firstVisibleItem <= 0 || visibleItemCount <= 0
					|| totalItemCount <= 0)
				return;

			// Loads when within two screens of the end and at least half a screen past the last
			// trigger. For example, first 5, visible 10, total 25 loads (5+20 >= 25 and 5 >= 0+5)
			// and stores 5; at first 8 it does not (8 < 10); at 10 it loads again.
			if ((firstVisibleItem + (visibleItemCount * 2) >= totalItemCount)
					&& firstVisibleItem >= mPreviousFirstVisibleItem
							+ (visibleItemCount / 2)) {
				listFooterClickAction(null);

				// store the previous value.
				mPreviousFirstVisibleItem = firstVisibleItem;
			}
		}
	};

	/**
	 * First visible position at the last scroll-triggered load; resetPage sets it back to 0.
	 */
	protected int mPreviousFirstVisibleItem;

	@Override
	protected void initApiClient() {
		apiClient = ((BovpApplication) getActivity().getApplication())
				.getApiClient();
	}

	@Override
	protected void createHandler() {
	}

	@Override
	protected void listFooterClickAction(View v) {
		// Footer clicks and scrolling near the end both come here and fetch the next page.
		updateResults();
	}

	public void setUserID(String user) {
		mUserId = user;
	}

	public void setBookmarksSort(String sort) {
		mBookmarksSort = sort;
	}

	protected abstract boolean isBookmarks();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Retaining the instance keeps the rows, page number and adapter when the activity is
		// recreated.
		setRetainInstance(true);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Set in onStart, by which point the list view exists.
		getListView().setOnScrollListener(mScrollListener);
	}

	public void addActivitySelectedListener(OnActivitySelectedListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeActivitySelectedListener(
			OnActivitySelectedListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Restarts at page 1 with a new list and a new adapter. The old list is no longer displayed,
	 * and paging starts again from its top.
	 */
	public void resetPage() {
		mPage = 1;
		mPreviousFirstVisibleItem = 0;
		mActivity = new ArrayList<Activity>();
		// ArrayAdapter keeps the list it was given, so the fresh list needs its own adapter.
		mActivityListAdapter = new ActivityListAdapter(getActivity(), mActivity);
		setListAdapter(mActivityListAdapter);
	}

	public abstract void updateResults();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mBitmapCacheHelper = BitmapCacheHelper.getInstance(getActivity());
		// The image task uses this cache helper through a static setter, so every instance of that
		// task shares it.
		ImageProcessorTask.setBitmapCacheHelper(mBitmapCacheHelper);
	}

	@Override
	protected void addToList() {
		// Created here when resetPage has not yet set an adapter.
		if (mActivityListAdapter == null) {
			mActivityListAdapter = new ActivityListAdapter(getActivity(),
					mActivity);

			setListAdapter(mActivityListAdapter);
		}

		mActivityListAdapter.notifyDataSetChanged();
		// The page advances even when the batch added nothing.
		mPage++;

		// With no rows at all, the no-results view is shown and the API client's last-URI cache is
		// cleared.
		if (mActivityListAdapter.isEmpty()) {
			showNoResultsFound();
			apiClient.clearLastUriCache();
		}
	}

	public void showNoResultsFound() {
		View v = getView();

		if (v == null)
			return;

		final View errorIcon = v.findViewById(R.id.error_icon);
		final View errorText = v.findViewById(R.id.error_text);
		final View progressBar = v.findViewById(R.id.progress_bar);
		final View emptyText = v.findViewById(R.id.empty_text);

		// Returns silently if the layout lacks any of these four views.
		if (errorText == null || emptyText == null || progressBar == null
				|| errorIcon == null)
			return;

		// Differs from showError only in showing the empty text instead of the error text.
		errorIcon.setVisibility(View.VISIBLE);
		errorText.setVisibility(View.GONE);
		emptyText.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}

	public void showError() {
		View v = getView();

		if (v == null)
			return;

		final View errorIcon = v.findViewById(R.id.error_icon);
		final View errorText = v.findViewById(R.id.error_text);
		final View emptyText = v.findViewById(R.id.empty_text);
		final View progressBar = v.findViewById(R.id.progress_bar);

		if (errorText == null || emptyText == null || progressBar == null
				|| errorIcon == null)
			return;

		errorIcon.setVisibility(View.VISIBLE);
		errorText.setVisibility(View.VISIBLE);
		emptyText.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Iterator<OnActivitySelectedListener> it = mListeners.iterator();
		while (it.hasNext()) {
			// Every listener receives the row's item at the clicked position.
			it.next().onActivitySelected(mActivityListAdapter.getItem(position));
		}
	}

	protected class ActivityListAdapter extends ArrayAdapter<Activity> {

		public ActivityListAdapter(Context context, List<Activity> data) {
			// The resource id is 0 because getView inflates its own row layout.
			super(context, 0, data);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder viewHolder;

			if (v == null) {
				v = BaseActivityListFragment.this.mInflater.inflate(
						R.layout.fragment_activity_listview_row, null);

				viewHolder = new ViewHolder();
				viewHolder.location = (TextView) v
						.findViewById(R.id.location);
				viewHolder.activity = (TextView) v
						.findViewById(R.id.activity);
				viewHolder.time = (TextView) v.findViewById(R.id.time);
				viewHolder.user = (TextView) v.findViewById(R.id.user);
				viewHolder.distance = (TextView) v
						.findViewById(R.id.distance);

				v.setTag(viewHolder);
			}

			Activity act = getItem(position);

			if (act != null) {
				viewHolder = (ViewHolder) v.getTag();

				viewHolder.location.setText(act.getLocationName()
						+ " ");

				// Bookmark rows leave the activity and user text unset.
				if (!isBookmarks()) {
					viewHolder.activity.setText(act.getActivity() + ":");
					viewHolder.user.setText(act.getUser() + " ");
				}

				viewHolder.time.setText(act.getTime());

				// A MyVoiceNation is built for each row from SettingsActivity's constants; the
				// distance is filled in only while the user is authenticated.
				MyVoiceNation mvn = new MyVoiceNation(getActivity(),
						SettingsActivity.MVN_APP_SECRET,
						SettingsActivity.MVN_APP_ID,
						SettingsActivity.MVN_APP_VERSION);

				if (mvn.isAuthenticated()) {
					viewHolder.distance.setText(act.getMiles());
				}
			}

			return v;
		}
	}

}
