package com.dalbebex.app.bovp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.fenrario.bestof.R;
import com.dalbebex.app.bovp.BovpApplication;
import com.dalbebex.app.bovp.io.BovpApiClient;
import com.dalbebex.app.bovp.model.Activity;
import com.dalbebex.app.bovp.model.VpLocation;
import com.dalbebex.app.bovp.ui.fragment.ActivityListFragment;
import com.dalbebex.app.bovp.ui.fragment.AdFragment;
import com.dalbebex.app.bovp.ui.fragment.BaseActivityListFragment;
import com.dalbebex.models.ServerDataSection;
import com.dalbebex.models.ServerResponse;
import com.dalbebex.myvoicenation.MyVoiceNation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity shows a list of activities.
 */
public class ActivityActivity
	extends BaseSlidingMenuFragmentActivity
	implements ActionBar.OnNavigationListener,
	BaseActivityListFragment.OnActivitySelectedListener,
	ActivityListFragment.OnResultsUpdatedListener {
	
	public static final String LOGTAG = "ActivityActivity";
	
	/* The MVN App ID, Secret, and Version to connect to the API */
	private static final String MVN_APP_ID = "YOUR_MVN_APP_ID";
	private static final String MVN_APP_SECRET = "YOUR_MVN_APP_SECRET";
	private static final String MVN_APP_VERSION = "1";
	
	public static final int EVERYONE = 0;
	public static final int JUSTME = 1;
	
	private static final String KEY_SELECTED_FILTER = "activity_selected_filter";
	
	/** The MVN userid to use in the request */
	private static String sMvnUserid = "";
	
	/** A reference to the {@link ActivityListFragment} */
	private ActivityListFragment mActivityListFragment;
	
	private boolean mIsOrientationChange;
	
	SpinnerAdapter mActivitySpinnerAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_activity);
		
		// onRetainCustomNonConfigurationInstance always returns true, so a non-null value here
		// means the activity is being recreated after a configuration change.
		final Object obj = getLastCustomNonConfigurationInstance();
		if (obj != null)
			mIsOrientationChange = (Boolean) getLastCustomNonConfigurationInstance();
		
		//get the spinner data
		mActivitySpinnerAdapter = ArrayAdapter.createFromResource(this,
				R.array.activity_list, R.layout.spinner_dropdown_item);
		
		//set up the spinner display
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setListNavigationCallbacks(mActivitySpinnerAdapter, this);
		actionBar.setDisplayShowTitleEnabled(false);
		
		final FragmentManager fragmentManager =  getSupportFragmentManager();
		
		// The fragments are added only on first creation. On recreation the FragmentManager
		// restores them, and onPostCreate looks up the list fragment again.
		if (savedInstanceState == null) {
			final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			
			mActivityListFragment = new ActivityListFragment();
			fragmentTransaction.add(R.id.fragment_activity, mActivityListFragment);
			
			final AdFragment adFragment = new AdFragment();
			fragmentTransaction.add(R.id.fragment_ad, adFragment);
			
			//commit the transaction
			fragmentTransaction.commit();
		} else {
			//get the filter to use
			final int selectedFilter = savedInstanceState.getInt(KEY_SELECTED_FILTER, -1);
			
			//if we got a filter, set the selected nav index to the spinner
			if (selectedFilter > -1)
				actionBar.setSelectedNavigationItem(selectedFilter);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onPostCreate(android.os.Bundle)
	 */
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		if (savedInstanceState != null) {
			mActivityListFragment = (ActivityListFragment)
					getSupportFragmentManager().findFragmentById(R.id.fragment_activity);
		}
		
		//add the listeners
		mActivityListFragment.addActivitySelectedListener(this);
		mActivityListFragment.addResultsUpdatedListener(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
	}
	
	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragmentActivity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		checkMenuItem(R.string.title_activity_activity);
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onRetainCustomNonConfigurationInstance()
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return true;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		mActivityListFragment.removeActivitySelectedListener(this);
		mActivityListFragment.removeResultsUpdatedListener(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		//store the spinner's selected index
		outState.putInt(KEY_SELECTED_FILTER, getSupportActionBar().getSelectedNavigationIndex());
	}
	
	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.ActionBar.OnNavigationListener#onNavigationItemSelected(int, long)
	 */
	@Override
	public boolean onNavigationItemSelected(int position, long itemId) {
		boolean flag = false;
		
		
		//we only want to update the displayed items when the user
		//manually selects an item, so do not allow this right after
		//an orientation change
		if (mIsOrientationChange) {
			mIsOrientationChange = false;
		} else {
			//pass config values to Auth. Required for MVN user management
			MyVoiceNation mvn = new MyVoiceNation(
					this,
					MVN_APP_SECRET,
					MVN_APP_ID,
					MVN_APP_VERSION);
			
			// update based on the user selection
			switch ((int)itemId) {
				// itemId is compared with EVERYONE and JUSTME, and any id other than JUSTME is
				// handled as everyone.
				case JUSTME:
					if (mvn.isAuthenticated()) {
						// update the user id
						sMvnUserid = mvn.getUser().getUserId();
					} else {
						// launch the login/sign-up screen
						Intent activityIntent = new Intent();
						activityIntent.setClass(this, SettingsActivity.class);
						startActivity(activityIntent);
						// With no user there is no "just me" list: the filter goes back to
						// everyone, which reloads that list.
						getSupportActionBar().setSelectedNavigationItem(EVERYONE);
						return true;
					}
					BovpApplication.gaTrackerHelper.recordScreenHit(this,
							BovpApplication.mSelectedMarketId + "-activity-justme");
					break;
				default:
					sMvnUserid = "";
					BovpApplication.gaTrackerHelper.recordScreenHit(this,
							BovpApplication.mSelectedMarketId + "-activity-everyone");
					break;
			}
			
			// reset the page and update data
			mActivityListFragment.resetPage();
			mActivityListFragment.setUserID(sMvnUserid);
			mActivityListFragment.updateResults();
			
			flag = true;
		}
		
		return flag;
	}
	
	/* (non-Javadoc)
	 * @see com.dalbebex.app.bovp.ui.fragment.ActivityListFragment.OnResultsUpdatedListener#onResultsUpdated(java.lang.String)
	 */
	@Override
	public void onResultsUpdated(String adUnitId) {
		//when the results have been updated in the activity list fragment, it notifies the activity
		//which can then reference the AdFragment to display the given ad.
		
		AdFragment adFragment =
				(AdFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_ad);
		
		adFragment.showAd(adUnitId);
	}
	
	/* (non-Javadoc)
	 * @see com.dalbebex.app.bovp.ui.fragment.BaseActivityListFragment.OnActivitySelectedListener#onActivitySelected(com.dalbebex.app.bovp.model.Activity)
	 */
	@Override
	public void onActivitySelected(Activity activity) {
		if (activity != null) {
			//pass config values to Auth. Required for MVN user management
			MyVoiceNation mvn = new MyVoiceNation(
					this,
					MVN_APP_SECRET,
					MVN_APP_ID,
					MVN_APP_VERSION);
			
			BovpApplication bovpApp = (BovpApplication)getApplication();
			BovpApiClient apiClient = bovpApp.getApiClient();
			
			// Failures while setting up the request, including reading the user id, are caught
			// here and printed.
			try {
				apiClient.locationDetails(activity.getLocationId(), mvn.getUser().getUserId(), new StaticHandler() {
					@Override
					public void handleMessage(Message msg) {
						final ServerResponse serverResponse = (ServerResponse)msg.obj;
						
						if (serverResponse != null) {
							ServerDataSection serverData = serverResponse.getSection("solr");
							
							if (serverData != null) {
								final JSONArray dataObject = serverData.getData();
								
								try {
									// Only the first "solr" entry is used. An empty array throws
									// JSONException, which is logged, and no details screen opens.
									final JSONObject json = dataObject.getJSONObject(0);
									ServerDataSection userReviewSection =
											serverResponse.getSection("userreviews");
									ServerDataSection quicktipSection =
											serverResponse.getSection("quicktips");
									ServerDataSection isBookmarkedSection =
											serverResponse.getSection("isBookmarked");
									
									VpLocation location = new VpLocation(json);
									
									if (userReviewSection != null) {
										location.setReviews(userReviewSection.getData());
									}
									
									if (quicktipSection != null)
										location.setQuicktips(quicktipSection.getData());
									
									if (isBookmarkedSection != null)
										location.setIsBookmarked(isBookmarkedSection.getData());
									
									final Intent detailsActivityIntent = new Intent();
									detailsActivityIntent.setClass(ActivityActivity.this, DetailsActivity.class);
									
									//pass the location so it can be displayed
									detailsActivityIntent.putExtra("bestOf", (Parcelable)location);
									
									//pass a flag so the activity knows it was started from another
									detailsActivityIntent.putExtra("from", "activities");
									
									//start the activity
									startActivity(detailsActivityIntent);
								} catch (JSONException e) {
									Log.v(LOGTAG, "caught JSONException in " + LOGTAG + ":" + e.toString());
									e.printStackTrace();
								}
							}
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
