/*
 * Runs a keyword-and-place search over a list fragment and a map fragment that share one
 * container, with an ad fragment beside them. onCreate adds the three fragments on first creation
 * with the map hidden. onPostCreate then finds them by tag, registers this activity as their
 * listener and starts the first search from the search intent's query. The search button, the
 * keyboard's search action and onNewIntent pass keywords and a place to the list fragment and call
 * updateResults. The list reports back through onResultsUpdated, which refreshes the ad and the
 * map. setupSuggestions connects both text fields to server suggestion lookups, and onDestroy
 * removes the listeners that onPostCreate added.
 */
package com.dalbebex.app.bovp.ui;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fenrario.bestof.R;
import com.dalbebex.app.bovp.BovpApplication;
import com.dalbebex.app.bovp.io.BovpApiClient;
import com.dalbebex.app.bovp.model.VpLocation;
import com.dalbebex.app.bovp.ui.fragment.AdFragment;
import com.dalbebex.app.bovp.ui.fragment.BaseMapFragment;
import com.dalbebex.app.bovp.ui.fragment.BestOfListFragment;
import com.dalbebex.app.bovp.ui.fragment.SearchMapFragment;
import com.dalbebex.core.CoreApplication;
import com.dalbebex.log.VvmLogger.VvmLogType;
import com.dalbebex.models.ServerDataSection;
import com.dalbebex.models.ServerResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchActivity extends BaseSlidingMenuFragmentActivity implements
		ActionBar.OnNavigationListener,
		BestOfListFragment.OnBestOfSelectedListener,
		BestOfListFragment.OnResultsUpdatedListener,
		BestOfListFragment.OnScrollDownListener,
		BestOfListFragment.OnScrollUpListener,
		BaseMapFragment.OnMapItemSelectedListener {

	public static final String LOGTAG = "SearchActivity";

	/**
	 * Keywords of the current search, set from a search intent or from the search button; the
	 * activity re-sends them to the list fragment.
	 */
	private String mKeyword;
	/**
	 * Place typed at the last search-button press; it is null until then, so onNewIntent before
	 * any press hands null to setWhere.
	 */
	private String mWhere;
	private View mSplitActionBar;

	private Animation mAnimationSlideDown;
	private Animation mAnimationSlideUp;

	/**
	 * The suggestion handlers clear and refill these lists in place rather than replacing them,
	 * and the TextWatchers check them to tell a picked suggestion from typed text.
	 */
	private ArrayList<String> mWhatSuggestions;
	private ArrayList<String> mWhereSuggestions;

	/**
	 * Text of the last lookup sent for each field, so the same text is not looked up twice in a
	 * row; it starts empty, so the first text of three or more characters triggers a lookup.
	 */
	private String mWhatKeyword = "";
	private String mWhereKeyword = "";

	private BovpApiClient apiClient;

	private AutoCompleteAdapter mWhatAdapter;
	private AutoCompleteAdapter mWhereAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		mAnimationSlideDown = AnimationUtils.loadAnimation(this,
				R.anim.slide_down);
		mAnimationSlideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up);
		mSplitActionBar = findViewById(R.id.actionbar_split_bestof);

		BovpApplication app = (BovpApplication) getApplication();
		if (apiClient == null) {
			// The suggestion lookups in setupSuggestions go through this client.
			apiClient = app.getApiClient();
		}

		// A search intent's query is the initial keyword, as in onNewIntent.
		if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			mKeyword = getIntent().getStringExtra(SearchManager.QUERY);
		}

		// Only on first creation: after a restore the fragment manager brings these fragments back
		// under the same tags, and adding them again would duplicate them.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			SearchMapFragment sm = new SearchMapFragment();
			BestOfListFragment bestOfList = new BestOfListFragment();
			AdFragment adFragment = new AdFragment();
			// List and map sit in the same container and are switched by hide and show rather than
			// replace, so each keeps its state while hidden.
			ft.add(R.id.fragment_bestof, sm, "SearchMapFragment");
			ft.add(R.id.fragment_bestof, bestOfList, "BestOfListFragment");

			ft.add(R.id.fragment_ad, adFragment, "AdFragment");

			ft.hide(sm);
			ft.show(bestOfList);

			ft.commit();
		}

		CoreApplication.getVvmLogger().v(VvmLogType.APPLICATION,
				SearchActivity.LOGTAG, "Search " + mKeyword);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		setupSuggestions();

		FragmentManager fm = getSupportFragmentManager();
		final BestOfListFragment bestOfList = (BestOfListFragment) fm
				.findFragmentByTag("BestOfListFragment");

		if (bestOfList != null) {
			bestOfList.addBestOfSelectedListener(this);
			bestOfList.addResultsUpdatedListener(this);
			bestOfList.addScrollDownListener(this);
			bestOfList.addScrollUpListener(this);
			bestOfList.setListMode(BestOfListFragment.BovpListMode.SEARCH);
		}

		SearchMapFragment sm = (SearchMapFragment) fm
				.findFragmentByTag("SearchMapFragment");

		if (sm != null) {
			sm.addMapItemSelectedListener(this);
		}
		// The first search runs only on first creation; a selected market other than "Current
		// Location" is used as the place instead of mWhere.
		if (savedInstanceState == null && bestOfList != null) {
			bestOfList.setKeywords(mKeyword);
			if (!BovpApplication.mSelectedMarketLocation
					.equals("Current Location")) {

				bestOfList.setWhere(BovpApplication.mSelectedMarketLocation);
			} else {
				bestOfList.setWhere(mWhere);
			}
			bestOfList.updateResults();
		}
		View searchButton = findViewById(R.id.search_button);
		searchButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dropdown and keyboard are closed before the fields are read, so the results
				// are not covered.
				AutoCompleteTextView whereText = (AutoCompleteTextView) findViewById(R.id.edittext_where);
				whereText.dismissDropDown();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(whereText.getWindowToken(), 0);
				String keywords = ((EditText) findViewById(R.id.edittext_what))
						.getText().toString();
				String where = ((EditText) findViewById(R.id.edittext_where))
						.getText().toString();
				bestOfList.setKeywords(keywords);
				// An empty "where" falls back to the selected market unless it is the current location
				if (!BovpApplication.mSelectedMarketLocation
						.equals("Current Location") && where.isEmpty()) {
					bestOfList
							.setWhere(BovpApplication.mSelectedMarketLocation);
				} else {
					bestOfList.setWhere(where);
				}
				// The page goes back to 1 so a new search does not continue from the page the
				// previous results had reached.
				bestOfList.setPage(1);
				bestOfList.updateResults();
				mKeyword = keywords;
				mWhere = where;
				SearchMapFragment sm = (SearchMapFragment) getSupportFragmentManager()
						.findFragmentByTag("SearchMapFragment");
				if (sm != null) {
					// The map's progress bar stays up until onResultsUpdated hides it.
					sm.showProgressBar();
				}
			}
		});
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String action = intent.getAction();
		if (Intent.ACTION_SEARCH.equals(action)) {
			mKeyword = intent.getStringExtra(SearchManager.QUERY);
		} else {
			// Any intent other than a search clears the keywords, so the list is refreshed with no
			// keywords.
			mKeyword = "";
		}
		BestOfListFragment bestOfList = (BestOfListFragment) getSupportFragmentManager()
				.findFragmentByTag("BestOfListFragment");
		if (bestOfList != null) {
			bestOfList.setKeywords(mKeyword);
			bestOfList.setWhere(mWhere);
			// A new query starts again from the first page, as the search button does.
			bestOfList.setPage(1);
			bestOfList.updateResults();
		}

		CoreApplication.getVvmLogger().v(VvmLogType.APPLICATION,
				SearchActivity.LOGTAG, "Search " + mKeyword);
	}

	@Override
	public void onResume() {
		super.onResume();
		checkMenuItem(R.string.title_activity_search);
		// Records an event on every resume, including returns from the details screen.
		BovpApplication.gaTrackerHelper.recordEventHit(this,
				BovpApplication.mSelectedMarketId + "-search", "list", "view",
				0L);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the registrations made in onPostCreate, so the fragments stop calling back into
		// this activity.
		FragmentManager fm = getSupportFragmentManager();
		BestOfListFragment bestOfList = (BestOfListFragment) fm
				.findFragmentByTag("BestOfListFragment");

		if (bestOfList != null) {
			bestOfList.removeBestOfSelectedListener(this);
			bestOfList.removeResultsUpdatedListener(this);
			bestOfList.removeScrollDownListener(this);
			bestOfList.removeScrollUpListener(this);
		}
		SearchMapFragment sm = (SearchMapFragment) fm
				.findFragmentByTag("SearchMapFragment");
		if (sm != null) {
			sm.removeMapItemSelectedListener(this);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		FragmentManager fm;
		BestOfListFragment bestOfList;
		SearchMapFragment sm;
		switch (item.getItemId()) {
		case R.id.options_list_map:
			BovpApplication.gaTrackerHelper.recordScreenHit(this,
					BovpApplication.mSelectedMarketId + "-search-map");

			fm = getSupportFragmentManager();
			bestOfList = (BestOfListFragment) getSupportFragmentManager()
					.findFragmentByTag("BestOfListFragment");

			sm = (SearchMapFragment) fm
					.findFragmentByTag("SearchMapFragment");

			FragmentTransaction ft = fm.beginTransaction();
			ft.hide(bestOfList);
			ft.show(sm);
			// The switch goes on the back stack, so Back reverses it and shows the list again.
			ft.addToBackStack(null);
			ft.commit();

			// The map gets the list's current results right away instead of waiting for the next
			// onResultsUpdated.
			sm.updateMap(bestOfList.getBestOf());
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onBestOfSelected(VpLocation bestOf) {
		if (bestOf != null) {
			BovpApplication.gaTrackerHelper.recordScreenHit(this,
					BovpApplication.mSelectedMarketId + "-search-location");

			Intent intent = new Intent();
			intent.setClass(this, DetailsActivity.class);
			intent.putExtra("bestOf", (Parcelable) bestOf);
			startActivity(intent);
		}
	}

	@Override
	public void onResultsUpdated(List<VpLocation> results, String oasUrl) {
		FragmentManager fm = getSupportFragmentManager();

		AdFragment adFragment = (AdFragment) fm
				.findFragmentById(R.id.fragment_ad);
		if (adFragment != null) {
			adFragment.showAd(oasUrl);
		}

		SearchMapFragment sm = (SearchMapFragment) fm
				.findFragmentByTag("SearchMapFragment");
		if (sm != null) {
			sm.hideProgressBar();
			sm.updateMap(results);
		}
	}

	@Override
	public void onScrollDown() {
		// The visibility checks mean repeated scroll events in one direction start the slide
		// animation only once.
		if (mSplitActionBar.getVisibility() == View.VISIBLE) {
			mSplitActionBar.startAnimation(mAnimationSlideDown);
			mSplitActionBar.setVisibility(View.GONE);
		}

	}

	@Override
	public void onScrollUp() {
		if (mSplitActionBar.getVisibility() != View.VISIBLE) {
			mSplitActionBar.startAnimation(mAnimationSlideUp);
			mSplitActionBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onMapItemSelected(VpLocation item) {

		Intent intent = new Intent();
		intent.setClass(this, DetailsActivity.class);
		intent.putExtra("bestOf", (Parcelable) item);
		startActivity(intent);
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Returns true, so every navigation selection counts as handled.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem searchItem = menu.findItem(R.id.options_list_search);
		if (searchItem != null) {
			// Hides the search option on this screen; returning true lets the menu be shown.
			searchItem.setVisible(false);
		}

		return true;
	}

	private void setupSuggestions() {

		mWhatSuggestions = new ArrayList<String>();
		mWhatAdapter = new AutoCompleteAdapter(getApplication(),
				android.R.layout.simple_dropdown_item_1line, mWhatSuggestions);
		final AutoCompleteTextView whatText = (AutoCompleteTextView) findViewById(R.id.edittext_what);
		whatText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		// The threshold of 3 matches the length check in afterTextChanged, so lookups and the
		// dropdown start at the same length.
		whatText.setThreshold(3);
		whatText.setAdapter(mWhatAdapter);
		whatText.setHint("Everything");
		whatText.addTextChangedListener(new TextWatcher() {

			// Set by onTextChanged before each afterTextChanged call, so its starting value is
			// replaced before it is first read.
			private boolean autoComplete = true;

			@Override
			public void afterTextChanged(Editable s) {
				if (autoComplete) {
					if (s.length() >= 3
							&& !s.toString().equals(mWhatKeyword)) {
						mWhatKeyword = s.toString();
						// Cleared before the request so suggestions for the old text are not
						// offered while the reply is pending.
						mWhatSuggestions.clear();
						try {
							apiClient.suggestWhat(s.toString(),
									new BovpApplication.StaticHandler() {

										@Override
										public void handleMessage(Message msg) {
											// Runs when the reply arrives; a null response or a
											// missing "what" section is logged and leaves the list
											// empty.
											ServerResponse response = (ServerResponse) msg.obj;
											if (response != null) {
												ServerDataSection section = response
														.getSection("what");
												if (section == null) {
													CoreApplication
															.getVvmLogger()
															.e(VvmLogType.APPLICATION,
																	SearchActivity.LOGTAG,
																	"What section is null");
													return;
												}
												JSONArray results = section
														.getData();
												mWhatSuggestions.clear();

												for (int i = 0; i < results
														.length(); i++) {
													try {
														// Repeated strings are skipped, so each suggestion
														// appears once, in the order the server sent them.
														if (!mWhatSuggestions
																.contains(results
																		.getString(i))) {
															mWhatSuggestions
																	.add(results
																			.getString(i));
														}
													} catch (JSONException e) {
														e.printStackTrace();
														CoreApplication
																.getVvmLogger()
																.e(VvmLogType.APPLICATION,
																		SearchActivity.LOGTAG,
																		e.getMessage());

													}
												}

												// The dropdown is opened by hand because the results
												// arrive after the text change that would normally
												// show it.
												whatText.showDropDown();
											} else {
												CoreApplication
														.getVvmLogger()
														.e(VvmLogType.APPLICATION,
																SearchActivity.LOGTAG,
																"What response is null");
											}
										}
									});
						} catch (Exception e) {
							e.printStackTrace();
							CoreApplication.getVvmLogger().e(
									VvmLogType.APPLICATION,
									SearchActivity.LOGTAG, e.getMessage());

						}
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Skip lookups when the text is a suggestion that was just picked
				autoComplete = true;
				// Picking "Pizza" from the dropdown puts "Pizza" in the field; it is already in
				// the list, so no new lookup is made for it.
				if (mWhatSuggestions.contains(s.toString())) {
					autoComplete = false;
				}
			}
		});

		mWhereSuggestions = new ArrayList<String>();
		mWhereAdapter = new AutoCompleteAdapter(getApplication(),
				android.R.layout.simple_dropdown_item_1line, mWhereSuggestions);

		final AutoCompleteTextView whereText = (AutoCompleteTextView) findViewById(R.id.edittext_where);

		whereText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// Labels the keyboard's action key "Search" for the place field, which is the last field
		// of the form.
		whereText.setImeActionLabel("Search", EditorInfo.IME_ACTION_SEARCH);
		whereText.setHint(BovpApplication.mSelectedMarketLocation);

		whereText.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// The keyboard's search action clicks the search button, so both run the same
				// search; returning false lets the default action handling go on.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					ImageButton searchButton = (ImageButton) findViewById(R.id.search_button);
					searchButton.performClick();
				}
				return false;
			}
		});
		whereText.setThreshold(3);
		whereText.setAdapter(mWhereAdapter);

		whereText.addTextChangedListener(new TextWatcher() {

			private boolean autoComplete = false;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Skip lookups when the text is a suggestion that was just picked
				autoComplete = true;
				// As for the "what" field, text that matches a listed suggestion does not start a
				// new lookup.
				if (mWhereSuggestions.contains(s.toString())) {
					autoComplete = false;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (autoComplete) {
					if (s.length() >= 3
							&& !s.toString().equals(mWhereKeyword)) {
						// Recorded before the request so the same place text is not sent twice in
						// a row.
						mWhereKeyword = s.toString();

						mWhereSuggestions.clear();
						try {
							apiClient.suggestWhere(s.toString(),
									new BovpApplication.StaticHandler() {

										@Override
										public void handleMessage(Message msg) {
											ServerResponse response = (ServerResponse) msg.obj;
											// A null response is only logged; the list stays empty
											// from the clear above.
											if (response == null) {
												CoreApplication
														.getVvmLogger()
														.e(VvmLogType.APPLICATION,
																SearchActivity.LOGTAG,
																"Where response is null");
											} else {
												ServerDataSection section = response
														.getSection("where");

												if (section == null) {
													CoreApplication
															.getVvmLogger()
															.e(VvmLogType.APPLICATION,
																	SearchActivity.LOGTAG,
																	"Where section is null");
													return;
												}
												JSONArray results = section
														.getData();

												mWhereSuggestions.clear();

												// When the server returns no places, "Current
												// Location" is offered as the only suggestion.
												if (results.length() > 0) {
													for (int i = 0; i < results
															.length(); i++) {
														try {
															if (!mWhereSuggestions
																	.contains(results
																			.getString(i))) {
																mWhereSuggestions
																		.add(results
																				.getString(i));
															}
														} catch (JSONException e) {
															e.printStackTrace();
															CoreApplication
																	.getVvmLogger()
																	.e(VvmLogType.APPLICATION,
																			SearchActivity.LOGTAG,
																			e.getMessage());
														}
													}
												} else {
													mWhereSuggestions
															.add("Current Location");
												}

												// Opened by hand because the reply arrives after the
												// text change.
												whereText.showDropDown();
											}
										}
									});
						} catch (Exception e) {
							e.printStackTrace();
							CoreApplication.getVvmLogger().e(
									VvmLogType.APPLICATION,
									SearchActivity.LOGTAG, e.getMessage());

						}

					}
				}
			}
		});
	}
}
