/*
 * Shows a paged list of VpLocation results in one of two modes, best-of category browsing or
 * keyword search, using the application's shared api client. updateResults asks for page mPage,
 * and its handler checks the response sections, appends rows through addToList and then passes the
 * whole accumulated list and the oas_url string to the results listeners. The scroll listener
 * tracks the first visible position to notify scroll-up and scroll-down listeners. When the list
 * nears its end and no load is pending, it raises mPage and asks for the next page. The error,
 * progress and no-results states each empty the adapter and switch the same five views in the
 * layout.
 */
package com.dalbebex.app.bovp.ui.fragment;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.fenrario.bestof.R;
import com.dalbebex.app.bovp.BovpApplication;
import com.dalbebex.app.bovp.cache.BitmapCacheHelper;
import com.dalbebex.app.bovp.io.BovpApiClient;
import com.dalbebex.app.bovp.model.BestOfAward;
import com.dalbebex.app.bovp.model.VpLocation;
import com.dalbebex.app.bovp.task.ImageProcessorTask;
import com.dalbebex.core.CoreApplication;
import com.dalbebex.core.VvmListFragment;
import com.dalbebex.log.VvmLogger.VvmLogType;
import com.dalbebex.models.ServerDataSection;
import com.dalbebex.models.ServerResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Calls setRetainInstance, so the instance, with its page number, loaded rows and registered
 * listeners, outlives recreation of its activity.
 */
public class BestOfListFragment extends VvmListFragment {
	public static final String TAG = "BestOfListFragment";

	/**
	 * Chooses both the request made in updateResults and how rows are numbered and labelled in
	 * getView.
	 */
	public enum BovpListMode {
		BESTOF, SEARCH;
	}

	public interface OnBestOfSelectedListener {
		void onBestOfSelected(VpLocation bestOf);
	}

	/**
	 * Receives the full list built up so far, not only the page that just arrived.
	 */
	public interface OnResultsUpdatedListener {
		void onResultsUpdated(List<VpLocation> results, String oasUrl);
	}

	public interface OnScrollUpListener {
		void onScrollUp();
	}

	public interface OnScrollDownListener {
		void onScrollDown();
	}

	/**
	 * Stays null until setListMode is called, and both updateResults and getView switch on it, so
	 * it has to be set before the first load.
	 */
	private BovpListMode mListMode;

	private BovpApiClient apiClient;
	private BitmapCacheHelper mBitmapCacheHelper;
	/**
	 * This is the backing list of the adapter, because ArrayAdapter keeps the list it is given;
	 * adapter add and clear change this same list.
	 */
	private List<VpLocation> mBestOf;
	/**
	 * Holds the first visible position at which the last page load was triggered, so that another
	 * load needs at least half a screen of further scrolling.
	 */
	private int mPreviousFirstVisibleItem;

	private BestOfListAdapter mBestOfListAdapter;

	private String mCategory;

	/**
	 * Holds the first visible position seen by the previous onScroll, used only to tell the scroll
	 * direction.
	 */
	private int mLastFirstVisibleItem;
	/**
	 * Pages are counted from 1; page 1 shows the progress indicator, which empties the list, and
	 * only page 1 takes featured results.
	 */
	private int mPage = 1;

	private Double mNearLat, mNearLng;
	private final List<OnBestOfSelectedListener> mBestOfSelectedListeners = new ArrayList<OnBestOfSelectedListener>();
	private final List<OnResultsUpdatedListener> mResultsUpdatedListeners = new ArrayList<OnResultsUpdatedListener>();
	private final List<OnScrollDownListener> mScrollDownListeners = new ArrayList<OnScrollDownListener>();
	private final List<OnScrollUpListener> mScrollUpListeners = new ArrayList<OnScrollUpListener>();

	/**
	 * Set when a scroll triggers a page load and cleared in addToList(List), so at most one
	 * scroll-triggered load is pending at a time.
	 */
	private boolean mIsLoading = false;
	@SuppressWarnings("unused")
	private boolean mIsScrollingUp = false;

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setHasOptionsMenu(true);
		// Keeping the instance is what lets mBestOf and mPage carry on across rotation instead of
		// reloading from page 1.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_bestof_listview, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Hands the cache to ImageProcessorTask's static state, which getView later relies on when
		// it loads thumbnails.
		mBitmapCacheHelper = BitmapCacheHelper.getInstance(getActivity());
		ImageProcessorTask.setBitmapCacheHelper(mBitmapCacheHelper);
		// Attached here because getListView needs the view created in onCreateView.
		getListView().setOnScrollListener(mScrollListener);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.options_search_map, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	protected void createHandler() {
	}

	@Override
	protected void initApiClient() {
		// setWhere also fetches the client again if this field is still null.
		apiClient = ((BovpApplication) getActivity().getApplication())
				.getApiClient();
	}

	@Override
	protected void listFooterClickAction(View v) {
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Each listener receives the item at the clicked position; the adapter must already exist,
		// which holds once any rows are shown.
		for (OnBestOfSelectedListener listener : mBestOfSelectedListeners) {
			listener.onBestOfSelected(mBestOfListAdapter.getItem(position));
		}
	}

	@Override
	public void addToList() {
		if (getActivity() != null) {
			mBestOfListAdapter = new BestOfListAdapter(getActivity(), mBestOf);
			setListAdapter(mBestOfListAdapter);
			mBestOfListAdapter.notifyDataSetChanged();

			// An empty list switches to the no-results view and clears the api client's last-uri
			// cache.
			if (mBestOfListAdapter.isEmpty()) {
				showNoResultsFound();
				apiClient.clearLastUriCache();
			}
		}
	}

	/**
	 * Appends one page of results, creating the list and adapter on the first call; since the
	 * adapter wraps mBestOf, every add also grows mBestOf.
	 */
	public void addToList(List<VpLocation> addBestOf) {
		CoreApplication.getVvmLogger().d(VvmLogType.API, TAG, "addToList()");

		if (getActivity() != null) {
			if (mBestOfListAdapter == null) {
				if (mBestOf == null) {
					mBestOf = new ArrayList<VpLocation>();
				}

				mBestOfListAdapter = new BestOfListAdapter(getActivity(),
						mBestOf);
				setListAdapter(mBestOfListAdapter);
			}

			for (VpLocation bestOf : addBestOf) {
				mBestOfListAdapter.add(bestOf);
			}

			mBestOfListAdapter.notifyDataSetChanged();

			// This is true only when nothing has been loaded so far, for example page 1 returning
			// zero rows, because later pages add to rows already present.
			if (mBestOfListAdapter.isEmpty()) {
				showNoResultsFound();
				apiClient.clearLastUriCache();
			}

			// Clearing the flag lets onScroll ask for the next page again.
			mIsLoading = false;
		}
	}

	/**
	 * Passes resource 0 because getView inflates its own row layout, so ArrayAdapter's default row
	 * view is never built.
	 */
	private class BestOfListAdapter extends ArrayAdapter<VpLocation> {
		public BestOfListAdapter(Context context, List<VpLocation> data) {
			super(context, 0, data);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder viewHolder;

			// A new row looks up its child views once and keeps them in a ViewHolder tag; recycled
			// rows reuse that holder.
			if (view == null) {
				view = mInflater.inflate(R.layout.fragment_bestof_listview_row,
						null);

				viewHolder = new ViewHolder();
				viewHolder.row = (ViewGroup) view
						.findViewById(R.id.listview_row);
				viewHolder.award = (TextView) view.findViewById(R.id.award);
				viewHolder.name = (TextView) view.findViewById(R.id.name);
				viewHolder.price = (TextView) view.findViewById(R.id.price);
				viewHolder.category = (TextView) view
						.findViewById(R.id.category);
				viewHolder.winner = (TextView) view.findViewById(R.id.winner);
				viewHolder.finalist = (TextView) view
						.findViewById(R.id.finalist);
				viewHolder.featured = (TextView) view
						.findViewById(R.id.featured);
				viewHolder.rating = (RatingBar) view.findViewById(R.id.rating);
				viewHolder.distance = (TextView) view
						.findViewById(R.id.distance);
				viewHolder.sponsored = (TextView) view
						.findViewById(R.id.sponsored);
				viewHolder.thumb = (ImageView) view.findViewById(R.id.thumb);
				viewHolder.listNumber = (TextView) view
						.findViewById(R.id.list_number);
				viewHolder.flagged = (ImageView) view
						.findViewById(R.id.flagged_image);
				view.setTag(viewHolder);
			}

			VpLocation bestOf = getItem(position);

			// Each branch below sets visibility explicitly, because rows are recycled and a view
			// left alone would keep the state of the item it showed before.
			if (bestOf != null) {
				viewHolder = (ViewHolder) view.getTag();

				String url;

				// Only the first award is shown; an awarded location with no award entries falls
				// back to its own thumbnail and hides all award labels.
				if (bestOf.hasAward()) {
					viewHolder.thumb.setVisibility(View.VISIBLE);

					if (bestOf.getAwards() == null
							|| bestOf.getAwards().isEmpty()) {
						url = bestOf.getThumb();
						viewHolder.award.setVisibility(View.GONE);
						viewHolder.finalist.setVisibility(View.GONE);
						viewHolder.winner.setVisibility(View.GONE);
					} else {
						BestOfAward award = bestOf.getAwards().get(0);

						viewHolder.award.setText(award.getName());

						if (award.isWinner()) {
							viewHolder.winner.setText(award.getYear()
									+ " Winner");
							viewHolder.award.setVisibility(View.VISIBLE);
							viewHolder.winner.setVisibility(View.VISIBLE);
							viewHolder.finalist.setVisibility(View.GONE);
						} else {
							viewHolder.finalist.setText(award.getYear()
									+ " Finalist");
							viewHolder.award.setVisibility(View.VISIBLE);
							viewHolder.finalist.setVisibility(View.VISIBLE);
							viewHolder.winner.setVisibility(View.GONE);
						}

						// Search mode hides the award name but keeps the winner or finalist year
						// line.
						if (mListMode == BovpListMode.SEARCH) {
							viewHolder.award.setVisibility(View.GONE);
						}

						url = award.getThumb();
					}
				} else {
					// Without an award, the thumbnail shows only if the location has a non-empty
					// thumb url.
					viewHolder.award.setVisibility(View.GONE);
					viewHolder.winner.setVisibility(View.GONE);
					viewHolder.finalist.setVisibility(View.GONE);
					url = bestOf.getThumb();

					if (url.length() > 0) {
						viewHolder.thumb.setVisibility(View.VISIBLE);
					} else {
						viewHolder.thumb.setVisibility(View.GONE);
						url = "";
					}
				}

				viewHolder.name.setText(bestOf.getTitle());

				// The layout params are changed in place and then set again so the new rule takes
				// effect.
				RelativeLayout.LayoutParams catParam = (RelativeLayout.LayoutParams) viewHolder.category
						.getLayoutParams();

				// With no price, the category is pinned to the parent's left edge; otherwise
				// addRule with 0 removes that rule so the category sits in its normal place.
				if (bestOf.getPrice().length() == 0) {
					viewHolder.price.setText("");
					catParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				} else {
					catParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
					viewHolder.price.setText(bestOf.getPrice());
				}

				viewHolder.category.setLayoutParams(catParam);

				// A location type "Cafe" with cuisine "Thai" gives "Cafe, Thai"; with an empty
				// cuisine only "Cafe" is shown.
				String category = bestOf.getLocationType();

				if (bestOf.getCuisine().length() > 0) {
					category += ", " + bestOf.getCuisine();
				}

				viewHolder.category.setText(category);

				if (bestOf.isFeatured()) {
					viewHolder.featured.setVisibility(View.VISIBLE);
					viewHolder.rating.setVisibility(View.GONE);
				} else {
					viewHolder.featured.setVisibility(View.GONE);
					viewHolder.rating.setVisibility(View.VISIBLE);
				}

				float rating = (float) bestOf.getRatingAverage();

				viewHolder.rating.setRating(rating);

				// A rating of 0 hides the bar and any positive rating shows it, and this is the
				// last visibility set on the bar for the row.
				if (rating > 0) {
					viewHolder.rating.setVisibility(View.VISIBLE);
				} else {
					viewHolder.rating.setVisibility(View.GONE);
				}

				// A sponsored row gets its own background and a sponsored label in place of the
				// distance text.
				if (bestOf.isSponsored()) {
					viewHolder.row
							.setBackgroundResource(R.drawable.background_list_bestof_sponsored);
					viewHolder.distance.setText("");
					viewHolder.distance.setVisibility(View.GONE);
					viewHolder.sponsored.setVisibility(View.VISIBLE);
				} else {
					viewHolder.row
							.setBackgroundResource(R.drawable.background_list_bestof);
					viewHolder.distance.setText(bestOf.getDistance());
					viewHolder.distance.setVisibility(View.VISIBLE);
					viewHolder.sponsored.setVisibility(View.GONE);
				}

				// Called for every row, including rows where url is empty and the thumbnail is
				// hidden.
				ImageProcessorTask.loadImage(url, viewHolder.thumb,
						bestOf.getObjid(), null);

				switch (mListMode) {
				case BESTOF:
					viewHolder.listNumber
							.setBackgroundResource(R.drawable.explore_number_background);

					// A sponsored first row is marked with "*" and not counted
					if (getItem(0).isSponsored()) {
						// With a sponsored first row, positions 0, 1, 2 read "*", "1", "2";
						// otherwise they read "1", "2", "3".
						if (position == 0) {
							viewHolder.listNumber.setText("*");
						} else if (position > 0) {
							viewHolder.listNumber.setText(String
									.valueOf(position));
						}
					} else {
						viewHolder.listNumber.setText(String
								.valueOf(position + 1));
					}

					break;
				// Search results are numbered from 1 with no sponsored case.
				case SEARCH:
					viewHolder.listNumber
							.setBackgroundResource(R.drawable.search_number_background);
					viewHolder.listNumber.setText(String.valueOf(position + 1));
					break;
				}

				// A critics pick takes priority over recommended; clearing the drawable keeps a
				// recycled row from showing an old flag.
				if (bestOf.hasCriticsPick()) {
					viewHolder.flagged.setImageResource(R.drawable.critics_pick);
				} else if (bestOf.hasRecommended()) {
					viewHolder.flagged.setImageResource(R.drawable.recommended);
				} else {
					viewHolder.flagged.setImageDrawable(null);
				}
			}

			return view;
		}
	}

	static class ViewHolder {
		private ViewGroup row;
		private TextView award;
		private TextView name;
		private TextView price;
		private TextView category;
		private TextView winner;
		private TextView finalist;
		private RatingBar rating;
		private TextView featured;
		private TextView distance;
		private TextView sponsored;
		private ImageView thumb;
		private TextView listNumber;
		private ImageView flagged;
	}

	/**
	 * This setter and the three that follow only store values, which take effect on the next
	 * updateResults.
	 */
	public void setListMode(BovpListMode listMode) {
		mListMode = listMode;
	}

	/**
	 * Keywords are kept on the api client and not in this fragment.
	 */
	public void setKeywords(String keywords) {
		if (apiClient.getKeywords() != keywords) {
			apiClient.setKeywords(keywords);
		}
	}

	public void setCategory(String category) {
		mCategory = category;
	}

	/**
	 * A caller starting a new query sets page 1, so that updateResults empties the list before the
	 * new rows arrive.
	 */
	public void setPage(int page) {
		mPage = page;
	}

	/**
	 * Passes where to the client, then geocodes it to a single best match to set or clear the
	 * client's near coordinates. Any exception, including an IOException from Geocoder or get(0)
	 * on an empty result list, ends in clearNearLatLng.
	 */
	public void setWhere(String where) {
		apiClient.setWhere(where);

		Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());

		try {
			List<Address> whereAddressList = geocoder
					.getFromLocationName(where, 1);

			if (whereAddressList != null) {
				Address whereAddress = whereAddressList.get(0);

				if (whereAddress != null) {
					mNearLat = whereAddress.getLatitude();
					mNearLng = whereAddress.getLongitude();

					BovpApplication app = ((BovpApplication) getActivity()
							.getApplication());

					if (apiClient == null) {
						apiClient = app.getApiClient();
					}

					apiClient.setNearLatLng(mNearLat, mNearLng);
				} else {
					apiClient.clearNearLatLng();
				}
			}
		} catch (Exception e) {
			apiClient.clearNearLatLng();
		}
	}

	/**
	 * On page 1 the progress indicator also empties the adapter, and with it mBestOf, so the list
	 * restarts; later pages append. An exception thrown while setting up a request is only
	 * printed.
	 */
	public void updateResults() {
		if (mPage == 1) {
			showProgressIndicator();
		}

		try {
			switch (mListMode) {
			case BESTOF:
				CoreApplication.getVvmLogger().e(VvmLogType.APPLICATION, TAG,
						"updateResults()");

				// The screen name is the market id plus a suffix; with market id 7 and category
				// "EVERYTHING!" it is "7-explore", and any other category gives
				// "7-explore-category". mCategory must be non-null here.
				if (mCategory.equals("EVERYTHING!")) {
					BovpApplication.gaTrackerHelper.recordScreenHit(
							getActivity(), BovpApplication.mSelectedMarketId
									+ "-explore");
				} else {
					BovpApplication.gaTrackerHelper.recordScreenHit(
							getActivity(), BovpApplication.mSelectedMarketId
									+ "-explore-category");
				}

				// The request runs asynchronously, and the ServerResponse comes back as msg.obj in
				// handleMessage.
				apiClient.bestofvp(mPage, mCategory,
						new BovpApplication.StaticHandler() {
							@Override
							public void handleMessage(Message msg) {
								ServerResponse response = (ServerResponse) msg.obj;

								// Every failure path below shows the error view, whose retry
								// button calls updateResults again with the same mPage, and clears
								// the api client's last-uri cache.
								if (response == null) {
									CoreApplication
											.getVvmLogger()
											.e(VvmLogType.API,
													"VvmListFragment",
													"Response is null");

									showError();
									apiClient.clearLastUriCache();
								} else {
									ServerDataSection searchResultsSection = response
											.getSection("searchResults");

									if (searchResultsSection == null) {
										CoreApplication
												.getVvmLogger()
												.e(VvmLogType.API,
														"VvmListFragment",
														"Section searchResults is null");

										showError();
										apiClient.clearLastUriCache();
									} else {
										JSONArray searchResults = searchResultsSection
												.getData();

										if (searchResults == null) {
											CoreApplication
													.getVvmLogger()
													.e(VvmLogType.API,
															"VvmListFragment",
															"Data from Section searchResults is null");

											showError();
											apiClient.clearLastUriCache();
										} else {
											// Only page 1 needs featuredResults; if that section
											// or its data is missing, the handler returns before
											// adding any search results.
											if (mPage == 1) {
												ServerDataSection featuredResultsSection = response
														.getSection("featuredResults");

												if (featuredResultsSection == null) {
													CoreApplication
															.getVvmLogger()
															.e(VvmLogType.API,
																	"VvmListFragment",
																	"Section featuredResults is null");

													showError();
													apiClient.clearLastUriCache();

													return;
												}

												JSONArray featuredResults = featuredResultsSection
														.getData();

												if (featuredResults == null) {
													CoreApplication
															.getVvmLogger()
															.e(VvmLogType.API,
																	"VvmListFragment",
																	"Data from Section featuredResults is null");

													showError();
													apiClient.clearLastUriCache();

													return;
												}

												// An empty featured list would show "no results" above the results
												if (featuredResults.length() > 0) {
													// Featured rows are added first, so they sit above
													// the regular results.
													addToList(VpLocation
															.getVpLocations(featuredResults));
												}
											}

											addToList(VpLocation
													.getVpLocations(searchResults));

											try {
												ServerDataSection oasUrlSection = response
														.getSection("OASUrl");

												// A missing section is handled like an empty one.
												if (oasUrlSection == null) {
													throw new JSONException("Section OASUrl is null");
												}

												// Takes oas_url from the first object in the
												// section's data; an empty array or a missing key
												// throws JSONException, which skips the listeners,
												// but the rows are already added.
												String oasUrl = oasUrlSection
														.getData()
														.getJSONObject(0)
														.getString("oas_url");

												// Listeners receive mBestOf, which holds every page
												// loaded since the last reset.
												for (OnResultsUpdatedListener listener : mResultsUpdatedListeners) {
													listener.onResultsUpdated(
															mBestOf, oasUrl);
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}
								}
							}
						});
				break;
			case SEARCH:
				BovpApplication.gaTrackerHelper.recordScreenHit(getActivity(),
						BovpApplication.mSelectedMarketId + "-search");

				// Search mode has no featured section and reads only searchResults.
				apiClient.search(mPage, new BovpApplication.StaticHandler() {
					@Override
					public void handleMessage(Message msg) {
						ServerResponse response = (ServerResponse) msg.obj;

						if (response == null) {
							CoreApplication
									.getVvmLogger()
									.e(VvmLogType.API, "VvmListFragment",
											"Response is null");

							showError();
							apiClient.clearLastUriCache();
						} else {
							ServerDataSection section = response
									.getSection("searchResults");

							if (section == null) {
								CoreApplication
										.getVvmLogger()
										.e(VvmLogType.API, "VvmListFragment",
												"Section searchResults is null");

								showError();
								apiClient.clearLastUriCache();
							} else {
								JSONArray results = section.getData();

								if (results == null) {
									CoreApplication
											.getVvmLogger()
											.e(VvmLogType.API,
													"VvmListFragment",
													"Data from Section searchResults is null");

									showError();
									apiClient.clearLastUriCache();
								} else {
									addToList(VpLocation.getVpLocations(results));

									try {
										ServerDataSection oasUrlSection = response
												.getSection("OASUrl");

										// A missing section is handled like an empty one.
										if (oasUrlSection == null) {
											throw new JSONException("Section OASUrl is null");
										}

										String oasUrl = oasUrlSection
												.getData().getJSONObject(0)
												.getString("oas_url");

										for (OnResultsUpdatedListener listener : mResultsUpdatedListeners) {
											listener.onResultsUpdated(mBestOf,
													oasUrl);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				});
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resetting both scroll trackers to 0 makes direction and load checks start from the top of a
	 * fresh list.
	 */
	public void updateResults(boolean resetVisibility) {
		if (resetVisibility) {
			mLastFirstVisibleItem = 0;
			mPreviousFirstVisibleItem = 0;
		}

		updateResults();
	}

	/**
	 * Duplicates, judged by equals, are ignored, so a listener is called once even if it is
	 * registered twice; the other add methods work the same way.
	 */
	public void addBestOfSelectedListener(OnBestOfSelectedListener listener) {
		if (!mBestOfSelectedListeners.contains(listener)) {
			mBestOfSelectedListeners.add(listener);
		}
	}

	public void addResultsUpdatedListener(OnResultsUpdatedListener listener) {
		if (!mResultsUpdatedListeners.contains(listener)) {
			mResultsUpdatedListeners.add(listener);
		}
	}

	public void addScrollDownListener(OnScrollDownListener listener) {
		if (!mScrollDownListeners.contains(listener)) {
			mScrollDownListeners.add(listener);
		}
	}

	public void addScrollUpListener(OnScrollUpListener listener) {
		if (!mScrollUpListeners.contains(listener)) {
			mScrollUpListeners.add(listener);
		}
	}

	public void removeBestOfSelectedListener(OnBestOfSelectedListener listener) {
		mBestOfSelectedListeners.remove(listener);
	}

	public void removeResultsUpdatedListener(OnResultsUpdatedListener listener) {
		mResultsUpdatedListeners.remove(listener);
	}

	public void removeScrollDownListener(OnScrollDownListener listener) {
		mScrollDownListeners.remove(listener);
	}

	public void removeScrollUpListener(OnScrollUpListener listener) {
		mScrollUpListeners.remove(listener);
	}

	protected AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView absListView,
				int scrollState) {
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			CoreApplication.getVvmLogger().d(VvmLogType.API, TAG, "onScroll()");

			final ListView lw = getListView();

			// Reacts only when the event comes from this fragment's own list view.
			if (view.getId() == lw.getId()) {
				final int currentFirstVisibleItem = lw.getFirstVisiblePosition();
				// A larger first visible position means scrolling down and a smaller one scrolling
				// up; an equal one fires nothing.
				if (currentFirstVisibleItem > mLastFirstVisibleItem) {
					mIsScrollingUp = false;

					for (OnScrollDownListener listener : mScrollDownListeners) {
						listener.onScrollDown();
					}
				} else if (currentFirstVisibleItem < mLastFirstVisibleItem) {
					mIsScrollingUp = true;

					for (OnScrollUpListener listener : mScrollUpListeners) {
						listener.onScrollUp();
					}
				}

				mLastFirstVisibleItem = currentFirstVisibleItem;
			}

			if (mIsLoading) {
				CoreApplication.getVvmLogger().d(VvmLogType.API, TAG,
						"mIsLoading");
			} else {
				CoreApplication.getVvmLogger().d(VvmLogType.API, TAG,
						"mPreviousFirstVisibleItem: "
								+ mPreviousFirstVisibleItem);
				CoreApplication.getVvmLogger().d(VvmLogType.API, TAG,
						"firstVisibleItem: " + firstVisibleItem);
				CoreApplication.getVvmLogger().d(VvmLogType.API, TAG,
						"visibleItemCount: " + visibleItemCount);
				CoreApplication.getVvmLogger().d(VvmLogType.API, TAG,
						"totalItemCount: " + totalItemCount);

				// Loads when the list is past its top and at most two screens from the end. With 5
				// visible rows, first 12, total 20 and previous 0: 5*2+12 = 22 >= 20 and 12 >= 0 +
				// 5/2 = 2, so page mPage+1 is requested.
				if (firstVisibleItem > 0 && visibleItemCount > 0
						&& totalItemCount > 0
						&& visibleItemCount * 2 + firstVisibleItem >= totalItemCount
						&& (firstVisibleItem >= mPreviousFirstVisibleItem
								+ (visibleItemCount / 2))) {
					mIsLoading = true;

					// next page: they must be near the end of the
					// list now
					mPage++;
					updateResults();
					// Stored after the request so the next load needs half a screen of scrolling
					// beyond this point.
					mPreviousFirstVisibleItem = firstVisibleItem;
				}
			}
		}
	};

	/**
	 * Returns the live backing list shared with the adapter; it is null until the first rows are
	 * added.
	 */
	public List<VpLocation> getBestOf() {
		return mBestOf;
	}

	/**
	 * Empties the list and shows the error icon, text and retry button; the views change only if
	 * all five are found in the layout.
	 */
	public void showError() {
		if (mBestOfListAdapter != null) {
			mBestOfListAdapter.clear();

			mBestOfListAdapter.notifyDataSetChanged();
		}

		View v = getView();

		if (v != null) {
			View errorIconTextView = v.findViewById(R.id.error_icon);
			View errorTextView = v.findViewById(R.id.error_text);
			View emptyTextView = v.findViewById(R.id.empty_text);
			View tryAgainButton = v.findViewById(R.id.error_try_again);
			View progressIndicator = v.findViewById(R.id.progress_bar);

			if (errorTextView != null && emptyTextView != null
					&& progressIndicator != null && errorIconTextView != null
					&& tryAgainButton != null) {
				tryAgainButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						updateResults();
					}
				});

				errorIconTextView.setVisibility(View.VISIBLE);
				errorTextView.setVisibility(View.VISIBLE);
				tryAgainButton.setVisibility(View.VISIBLE);
				emptyTextView.setVisibility(View.GONE);
				progressIndicator.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Emptying the adapter also empties mBestOf, since they share one list; only the progress bar
	 * stays visible.
	 */
	public void showProgressIndicator() {
		if (mBestOfListAdapter != null) {
			mBestOfListAdapter.clear();

			mBestOfListAdapter.notifyDataSetChanged();
		}

		View v = getView();

		if (v != null) {
			View errorIconTextView = v.findViewById(R.id.error_icon);
			View errorTextView = v.findViewById(R.id.error_text);
			View emptyTextView = v.findViewById(R.id.empty_text);
			View tryAgainButton = v.findViewById(R.id.error_try_again);
			View progressIndicator = v.findViewById(R.id.progress_bar);

			if (errorTextView != null && emptyTextView != null
					&& progressIndicator != null && errorIconTextView != null
					&& tryAgainButton != null) {
				errorIconTextView.setVisibility(View.GONE);
				errorTextView.setVisibility(View.GONE);
				tryAgainButton.setVisibility(View.GONE);
				emptyTextView.setVisibility(View.GONE);
				progressIndicator.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Shows the error icon with the empty-results text, and hides the retry button and the
	 * progress bar.
	 */
	public void showNoResultsFound() {
		if (mBestOfListAdapter != null) {
			mBestOfListAdapter.clear();

			mBestOfListAdapter.notifyDataSetChanged();
		}

		View v = getView();

		if (v != null) {
			View errorIconTextView = v.findViewById(R.id.error_icon);
			View errorTextView = v.findViewById(R.id.error_text);
			View emptyTextView = v.findViewById(R.id.empty_text);
			View tryAgainButton = v.findViewById(R.id.error_try_again);
			View progressIndicator = v.findViewById(R.id.progress_bar);

			if (errorTextView != null && emptyTextView != null
					&& progressIndicator != null && errorIconTextView != null
					&& tryAgainButton != null) {
				errorIconTextView.setVisibility(View.VISIBLE);
				errorTextView.setVisibility(View.GONE);
				tryAgainButton.setVisibility(View.GONE);
				emptyTextView.setVisibility(View.VISIBLE);
				progressIndicator.setVisibility(View.GONE);
			}
		}
	}
}
