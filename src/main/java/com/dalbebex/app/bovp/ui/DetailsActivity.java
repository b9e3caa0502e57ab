package com.dalbebex.app.bovp.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.webkit.URLUtil;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.fenrario.bestof.R;
import com.dalbebex.app.bovp.BovpApplication;
import com.dalbebex.app.bovp.io.BookmarksClient;
import com.dalbebex.app.bovp.io.BovpApiTaskClient;
import com.dalbebex.app.bovp.model.Activity;
import com.dalbebex.app.bovp.model.BestOf;
import com.dalbebex.app.bovp.model.VpLocation;
import com.dalbebex.app.bovp.ui.fragment.AdFragment;
import com.dalbebex.app.bovp.ui.fragment.DetailsFragment;
import com.dalbebex.app.bovp.ui.fragment.VotingFragment;
import com.dalbebex.app.bovp.util.BookmarksHelper;
import com.dalbebex.core.CoreApplication;
import com.dalbebex.core.VvmFragmentActivity;
import com.dalbebex.log.VvmLogger;
import com.dalbebex.models.ServerDataSection;
import com.dalbebex.models.ServerResponse;
import com.dalbebex.myvoicenation.MyVoiceNation;
import com.dalbebex.util.ActionHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

/**
 * Shows one VpLocation passed in the "bestOf" extra. DetailsFragment or VotingFragment occupies
 * R.id.fragment_details, and an ad occupies R.id.fragment_ad. This activity receives the details
 * fragment's map, vote and source events.
 */
public class DetailsActivity extends VvmFragmentActivity 
								implements DetailsFragment.OnBookmarkClickListener, 
								DetailsFragment.OnMapClickListener, DetailsFragment.OnVoteClickListener,
								DetailsFragment.OnSourceClickListener {
	
	public static final String LOGTAG = "DetailsActivity";
	/**
	 * Key for the tag of the fragment in R.id.fragment_details, so the field can be pointed at it
	 * again after recreation.
	 */
	protected static final String BUNDLE_ACTIVE_FRAGMENT_TAG = "ActiveFragmentTag";
	protected static final String TAG_DEFAULT_FRAGMENT = "DetailsFragment";
	private DetailsFragment mDetailsFragment;
	private ActionBar mActionBar;
	private Fragment activeFragment;
	private MyVoiceNation mMvn; // The user's credentials

	private VpLocation mBestOf;
	private String mFrom; // Where we came in from, e.g. "activities".
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the UI view.
        setContentView(R.layout.activity_details);

        // Get the action bar and turn on the Home button.
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setTitle("");
		
		// Get the details passed to us by the caller.
        Intent intent = getIntent();
        // Read on every create, including recreation, because the intent extras survive and
        // mBestOf is not put in the saved bundle.
        mBestOf = intent.getParcelableExtra("bestOf");
        mFrom = intent.getStringExtra("from");
        		
	    // Create the details fragment and add it to the view.
	    if (savedInstanceState == null) {
	    	 
	        // Add the fragment on initial activity setup.
			mDetailsFragment = new DetailsFragment();
	    	// The first fragment is not put on the back stack, so Home with an empty stack
	    	// finishes the activity instead of leaving an empty container.
	    	replaceFragment(mDetailsFragment, TAG_DEFAULT_FRAGMENT, false);
	    	
        	// Show the ad.
	        AdFragment adFragment = new AdFragment();
	    	FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();

	    	// Add the ad fragment to its container view
	    	transaction.add(R.id.fragment_ad, adFragment);    	        	
			// Commit the transaction
	    	transaction.commit();    	  
	    	
	    } else {
	    	
	        // Restore the active fragment.
	        if (savedInstanceState.getString(BUNDLE_ACTIVE_FRAGMENT_TAG) != null) {
	            // After recreation the fragment manager has already restored the fragments; only
	            // this lookup reconnects the fields. Under the voting fragment the details fragment
	            // waits on the back stack, where it is found by its tag.
	            activeFragment = getSupportFragmentManager().findFragmentByTag(savedInstanceState.getString(BUNDLE_ACTIVE_FRAGMENT_TAG));
	            if (activeFragment instanceof DetailsFragment)
	            	mDetailsFragment = (DetailsFragment)activeFragment;
	            else
	            	mDetailsFragment = (DetailsFragment) getSupportFragmentManager().findFragmentByTag(TAG_DEFAULT_FRAGMENT);
	        }
	    }

	    // Back or Home pops the voting fragment: the details fragment is active again and gets its
	    // listener and the place, as on resume.
	    getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
	        @Override
	        public void onBackStackChanged() {
	            activeFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_details);
	            setFragmentsListeners(activeFragment);
	            if (activeFragment instanceof DetailsFragment) {
	                ((DetailsFragment) activeFragment).setBestOfDetails(mBestOf);
	            }
	        }
	    });
	    
        // Fetch the details from the server.
    	if (mFrom != null && mFrom.equals( "activities" )) {
    		mDetailsFragment.setHasReviews();
    	} else {
    		getLocationDetails( mBestOf.getObjid() );
    	}

    	// Get the credentials.
		if (mMvn == null) {
			// getLocationDetails may already have built the credentials during this create, so
			// they are built only if still missing.
			mMvn = new MyVoiceNation(this, "YOUR_MVN_API_KEY", "2", "1");
		}

    }

	/**
	 * Starts the task that requests the location details from the server.
	 */
	protected void getLocationDetails( String bestOfObjid ) {
    	// This runs from onCreate before the credentials there are created, so they must be built
    	// here first.
    	if (mMvn == null) {
    		mMvn = new MyVoiceNation(this, "YOUR_MVN_API_KEY", "2", "1");
    	}

		LocationDetailsClient taskClient = new LocationDetailsClient(
				((BovpApplication) getApplication()).getBaseDomain());

		try {
			taskClient.locationDetails(mBestOf.getObjid().trim(), mMvn.getUser().getUserId());
			taskClient.execute();
		} catch (Exception e) {
			// Any failure while building or starting the request cancels the task. The screen then
			// stays without the server sections.
			taskClient.cancel(true);
			e.printStackTrace();
		}
	}
	
    /**
     * Post onCreate(), once the view hierarchy exists.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
    	super.onPostCreate(savedInstanceState);

    	// The ad is fetched here, after the view hierarchy is created in onCreate().
    	// Fetch the ad and show it.
    	setFragmentData();    	
        // By onPostCreate, which follows onStart, the transaction committed in onCreate has been
        // executed, so the ad fragment can be found by its container. After recreation the manager
        // restored it.
        final AdFragment adFragment = (AdFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_ad);
        adFragment.showAd(mBestOf.getOASUrl());   
    }
    
    /** 
	 * Register this activity as listener on the currently active fragment.
	 */
	private void setFragmentData() {
		FragmentManager fm = getSupportFragmentManager();
		if (fm != null) {
			// Only the tracked fragment gets the listener, and only when it is a DetailsFragment.
			setFragmentsListeners(activeFragment);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Initialize the user credentials manager.
		mMvn = new MyVoiceNation(this, "YOUR_MVN_API_KEY", "2", "1");
		
        // Set the location on the details fragment even if it's not on the top.
		if (activeFragment instanceof DetailsFragment) {
	        mDetailsFragment = (DetailsFragment)activeFragment;
	        // Pushed again on each resume, so sections filled in from the server reach the
	        // fragment when it returns to the top.
	        mDetailsFragment.setBestOfDetails(mBestOf);
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Found by its tag, also while the voting fragment holds the container.
		DetailsFragment fragment = (DetailsFragment) getSupportFragmentManager().findFragmentByTag(TAG_DEFAULT_FRAGMENT);
		if (fragment != null) {
			fragment.removeMapClickListener(this);
		}
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// Nothing is saved when no fragment was tracked. Restore then leaves activeFragment null.
    	if (activeFragment != null) {
    		outState.putString(BUNDLE_ACTIVE_FRAGMENT_TAG, activeFragment.getTag());
    	}
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		BookmarksHelper bh;
		switch (item.getItemId()) {
		// Only fragments opened through the two-argument replaceFragment are on the back stack.
		// Home pops those and finishes on the details fragment.
		case android.R.id.home: // The Home button
			// Go back if possible, else finish the activity.
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				finish();
			} else {
				getSupportFragmentManager().popBackStack();
			}
			result = true;
			break;
			
		case R.id.options_list_bookmark: // Bookmark
			// Send an event to Google Analytics to record the bookmark.
			BovpApplication.gaTrackerHelper.recordEventHit(this, 
					(BovpApplication.mSelectedMarketId + "-details"), "bookmark");

			// Post the bookmark to the server if the user is authenticated.
			String from = "anonymous";
			// The server is called only for authenticated users. The local bookmark below is
			// written either way, with first_name "anonymous" otherwise.
			if (mMvn.isAuthenticated()) {
	        	try {
	        		// Without an object id, leave without bookmarking.
	        		if (mBestOf.getObjid().trim().length() <= 0) {
	        			// This break leaves the whole switch. It skips the local bookmark and the
	        			// menu refresh, and the method returns false.
	        			break;
	        		}
	        		// Get the user's name.
	        		from = mMvn.getUser().getUserName();
	        		// Set up the client.
	        		BookmarksClient apiTaskClient = new BookmarksClient(((BovpApplication) getApplication()).getBaseDomain());
	        	
	        		// Send the bookmark add request to the server.
	        		apiTaskClient.addBookmark(mBestOf.getObjid().trim(), mMvn.getUser().getUserId());
	        	
	        		// Execute the API task.
	        		apiTaskClient.execute();
	        		// execute() returns before the request completes, so this sees only a
	        		// cancellation already made, not the server's answer.
	        		if (!apiTaskClient.isCancelled()) {
	        			mDetailsFragment.setBookmarkOn();
	        		}
	        	} catch (Exception e) {
	        		e.printStackTrace();
	        	}
	        }  

			// Create a review activity item to pass to the bookmark helper.	
			Map<String, String> values = new HashMap<String, String>();
			values.put("name", mBestOf.getTitle());
			// The add item and the remove item differ in type and date; only name and id match.
			values.put("type", "bookmarked:");
			values.put("first_name", from);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			values.put("date", sdf.format(new Date()));
			values.put("id", mBestOf.getObjid());
			Activity act = new Activity(values);			
		
			// Add the bookmark.			
			bh = new BookmarksHelper(this);
			try {
				bh.addBookmark(act);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Set even when the server call failed or the user is anonymous, because the local
			// bookmark was written.
			mDetailsFragment.setBookmarkOn();
	        supportInvalidateOptionsMenu(); // Fix the options menu
			result = true;
			break;
		case R.id.options_list_bookmark_on: // Remove bookmark
			// Remove the bookmark from the server if the user is authenticated.
			if (mMvn.isAuthenticated()) {
	        	try {
	        		// Without an object id, leave without removing the bookmark.
	        		if (mBestOf.getObjid().trim().length() <= 0) {
	        			// As when adding, this break skips local removal and the menu refresh, and
	        			// returns false.
	        			break;
	        		}
	        		// Set up the client.
	        		BookmarksClient apiTaskClient = new BookmarksClient(((BovpApplication) getApplication()).getBaseDomain());
	        	
	        		// Send the bookmark remove request to the server.
	        		apiTaskClient.removeBookmark(mBestOf.getObjid().trim(), mMvn.getUser().getUserId());
	        	
	        		// Execute the API task.
	        		apiTaskClient.execute();
	        		if (!apiTaskClient.isCancelled()) {
	        			mDetailsFragment.setBookmarkOff();
	        		}
	        	} catch (Exception e) {
	        		e.printStackTrace();
	        	}
	        }   

			// Create a review activity item to pass to the bookmark helper.	
			values = new HashMap<String, String>();
			values.put("name", mBestOf.getTitle());
			values.put("type", "bookmark");
			values.put("date", "");
			values.put("id", mBestOf.getObjid());
			act = new Activity(values);			
			
			// Remove the bookmark.
			bh = new BookmarksHelper(this);
			try {
				bh.removeBookmark(act);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			mDetailsFragment.setBookmarkOff();
	        supportInvalidateOptionsMenu(); // Fix the options menu
			result = true;
			break;
		case R.id.options_list_share:			
			// Send an event to Google Analytics to record the share.
			BovpApplication.gaTrackerHelper.recordEventHit(this, 
					(BovpApplication.mSelectedMarketId + "-details"), "share");

			// Launch the share activity chooser.	
			   ActionHelper ah = new ActionHelper(this);
			   ah.share(mBestOf.getTitle(), mBestOf.getShareLink());
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}
	
	// DetailsFragment.OnBookmarkClickListener impl
	@Override
	public void onBookmarkClick(BestOf bestOfDetails) {
	}

	// DetailsFragment.OnMapClickListener impl
	@Override
	public void onMapClick(VpLocation bestOfDetails) {
        Intent intent = new Intent();
		intent.setClass(DetailsActivity.this, DetailsMapActivity.class);
		intent.putExtra("bestOfDetails", (Parcelable) bestOfDetails);
		startActivity(intent);
	}
	
	/**
	 * The two-argument form always adds to the back stack, so back returns to the previous
	 * fragment.
	 */
	public void replaceFragment(Fragment fragment, String tag) {
		replaceFragment(fragment, tag, true);
	}

	public void replaceFragment(Fragment fragment, String tag, boolean addToBackStack) {
	    FragmentManager fm = getSupportFragmentManager();
	    FragmentTransaction transaction = fm.beginTransaction();

	    transaction.replace(R.id.fragment_details, fragment, tag);
	    
	    if (addToBackStack) {
	    	transaction.addToBackStack(null);
	    }
	    
	    transaction.commit();
	    
	    // Tracked immediately, even though the commit runs later.
	    activeFragment = fragment;
	}
	
	/**
	 * Support events from sub-views 
	 */
	private void setFragmentsListeners(Fragment fragment) {
		if (fragment instanceof DetailsFragment) {
			((DetailsFragment)fragment).addMapClickListener(this);
		}
	}

	@Override
	public void onVoteClick() {
		replaceFragment(new VotingFragment(), "VotingFragment");
		
	}

	/**
	 * Requests the location's server sections. onPostExecute runs on the UI thread and copies them
	 * into mBestOf.
	 */
	protected class LocationDetailsClient extends BovpApiTaskClient {

		public LocationDetailsClient(String baseDomain) {
			super(baseDomain);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			Log.e(LOGTAG, "progress:" + values[0]);
		}

		@Override
		public void onPostExecute(final ServerResponse response) {
			// A null response leaves mBestOf unchanged, and the fragment is not notified.
			if (response != null) {
				try {
					final ServerDataSection reviews 
						= response.getSection("userreviews");

					final ServerDataSection quicktips 
						= response.getSection("quicktips");
					
					final ServerDataSection isBookmarked 
						= response.getSection("isBookmarked");

					final ServerDataSection awards 
						= response.getSection("awards");

					// Each section is optional. A missing one keeps whatever mBestOf already held.
					if (reviews != null) 
						mBestOf.setReviews(reviews.getData());

					if (quicktips != null) 
						mBestOf.setQuicktips(quicktips.getData());

					if (isBookmarked != null) 
						mBestOf.setIsBookmarked(isBookmarked.getData());

					if (awards != null) 
						mBestOf.setBestOfAwards(awards.getData());

					// Reached only after every present section was copied. A JSONException from
					// any of them skips it.
					mDetailsFragment.setHasReviews();
				} catch (JSONException e) {
					Log.v(LOGTAG, "caught JSONException:" + e.toString());
					e.printStackTrace();
				}
			}

		}
	}

	@Override
	public void onSourceClick(String url) {
		// Load the web page
		if(URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)){
	        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	        startActivity(browserIntent);
			
		} else {
			// Invalid url
			CoreApplication.getVvmLogger().e(VvmLogger.VvmLogType.APPLICATION, "DetailsActivity", "Source is not a valid URL");
		}
		
	}
}
