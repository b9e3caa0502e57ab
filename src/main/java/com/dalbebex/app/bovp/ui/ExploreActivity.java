/*
 * Shows the explore screen: a list of locations filtered by a category spinner in the action bar,
 * a map that shares the list's container and starts hidden, and an ad slot. Choosing a category
 * resets the list fragment to page 1 and asks it to refresh. The list fragment then reports its
 * results back through onResultsUpdated, which passes them to the ad and map fragments. Tapping an
 * item in the list or on the map opens DetailsActivity with the location as the "bestOf" extra.
 * Listeners are registered in onPostCreate and removed in onDestroy, and every lookup relies on
 * the same string tags given when the fragments are added.
 */
package com.dalbebex.app.bovp.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.fenrario.bestof.R;
import com.dalbebex.app.bovp.BovpApplication;
import com.dalbebex.app.bovp.model.VpLocation;
import com.dalbebex.app.bovp.ui.fragment.AdFragment;
import com.dalbebex.app.bovp.ui.fragment.BaseMapFragment;
import com.dalbebex.app.bovp.ui.fragment.BestOfListFragment;
import com.dalbebex.app.bovp.ui.fragment.ExploreMapFragment;
import com.dalbebex.core.CoreApplication;
import com.dalbebex.log.VvmLogger;

import java.util.List;

public class ExploreActivity extends BaseSlidingMenuFragmentActivity implements 
		ActionBar.OnNavigationListener, 
		BestOfListFragment.OnBestOfSelectedListener, 
		BestOfListFragment.OnResultsUpdatedListener,
		BaseMapFragment.OnMapItemSelectedListener {
	
	/**
	 * Bundle key for the spinner position, written in onSaveInstanceState and read in onCreate
	 * with -1 meaning nothing was saved.
	 */
	private static final String KEY_SELECTED_CATEGORY = "bestof_selected_category";
    /**
     * Preference key whose presence, not its value, marks that the first-start menu toggle has
     * already happened.
     */
    public static final String KEY_APP_FIRST_START = "key_app_first_start";
    
    private SpinnerAdapter mCategorySpinnerAdapter;
	private String mCategory;
	/**
	 * True only after a recreation that got the retained object from
	 * onRetainCustomNonConfigurationInstance; the next onNavigationItemSelected consumes it.
	 */
	private boolean mIsOrientationChange;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_explore);

		// Any value here came from onRetainCustomNonConfigurationInstance, which returns Boolean
		// true, so after a configuration change the flag becomes true and the reload that
		// navigation setup may trigger is skipped.
		Object lastInstanceState = getLastCustomNonConfigurationInstance();
		if (lastInstanceState != null) {
			mIsOrientationChange = (Boolean) getLastCustomNonConfigurationInstance();			
		}
		
		/* Setup the action bar */
		ActionBar actionBar = getSupportActionBar();
		
		/* Populate the spinner */
		mCategorySpinnerAdapter = ArrayAdapter.createFromResource(
				actionBar.getThemedContext(),
				R.array.category_list, 
				R.layout.spinner_dropdown_item);
		
		// In list navigation mode the spinner takes the title's place, and selections are
		// delivered to onNavigationItemSelected.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
	    actionBar.setListNavigationCallbacks(mCategorySpinnerAdapter, this);
	    actionBar.setDisplayShowTitleEnabled(false);
	    
		/* Instantiate the fragments if we're starting fresh, otherwise use the cached ones */
		if (savedInstanceState == null) {
			// Done only on a fresh start; on recreation the FragmentManager restores all three
			// fragments with their tags and hidden or shown state, so adding them again would
			// duplicate them.
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction tx = fm.beginTransaction();

			ExploreMapFragment mapFragment = new ExploreMapFragment();
			BestOfListFragment listFragment = new BestOfListFragment();
			
			// Map and list share one container and are switched with hide/show; the tags given
			// here are how every other method finds them.
			tx.add(R.id.fragment_bestof, mapFragment, "ExploreMapFragment");
			tx.add(R.id.fragment_bestof, listFragment, "BestOfListFragment");
			tx.add(R.id.fragment_ad, new AdFragment(), "AdFragment");
			
			/* Always hide the map */
			tx.hide(mapFragment);
			tx.show(listFragment);
			
			tx.commit();
		} else {
			// Restores the saved spinner index; for example, a saved 2 reselects the third
			// category, and -1 leaves the default.
			int category = savedInstanceState.getInt(KEY_SELECTED_CATEGORY, -1);
			if (category > -1) {
				actionBar.setSelectedNavigationItem(category);
			}
		}
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		// The listeners are attached here, after onCreate, so that both the freshly added
		// fragments and the restored ones can be found by tag.
		super.onPostCreate(savedInstanceState);

		FragmentManager fm = getSupportFragmentManager();
		BestOfListFragment listFragment = (BestOfListFragment) fm.findFragmentByTag("BestOfListFragment");
		if (listFragment != null) {
			listFragment.addBestOfSelectedListener(this);
			listFragment.addResultsUpdatedListener(this);
			// The list is put in BESTOF mode on every creation, including recreations.
			listFragment.setListMode(BestOfListFragment.BovpListMode.BESTOF);
		}

		ExploreMapFragment mapFragment = (ExploreMapFragment) fm.findFragmentByTag("ExploreMapFragment");
		if (mapFragment != null) {
			mapFragment.addMapItemSelectedListener(this);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		/* Record this screen view */
        BovpApplication.gaTrackerHelper.recordEventHit(this, BovpApplication.mSelectedMarketId+"-explore", "list", "view", 0L);
        
		checkMenuItem(R.string.title_activity_explore);
		
		/* Pop the sidebar if it's our first start */
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
        // getPreferences is scoped to this activity, so the toggle runs once until its preferences
        // are cleared; the stored "true" is never read back, only checked for null.
        if (settings.getString(KEY_APP_FIRST_START, null) == null) {
        	toggle();
        	
        	SharedPreferences.Editor editor = settings.edit();
        	editor.putString(KEY_APP_FIRST_START, "true");
            editor.commit();
        }
	}	

	@Override
	public void onDestroy() {
		super.onDestroy();
		CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, "ExploreActivity", "onDestroy()");
		
		// Removing the listeners registered in onPostCreate stops the fragments from calling back
		// into this destroyed instance.
		FragmentManager fm = getSupportFragmentManager();
		BestOfListFragment listFragment = (BestOfListFragment) fm.findFragmentByTag("BestOfListFragment");
		if (listFragment != null) {
			listFragment.removeBestOfSelectedListener(this);
			listFragment.removeResultsUpdatedListener(this);
		}
		
		ExploreMapFragment mapFragment = (ExploreMapFragment) fm.findFragmentByTag("ExploreMapFragment");
		if (mapFragment != null) {
			mapFragment.removeMapItemSelectedListener(this);
		}
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	ActionBar actionBar = getSupportActionBar();
    	// Saves the current spinner index for onCreate to restore.
    	outState.putInt(KEY_SELECTED_CATEGORY, actionBar.getSelectedNavigationIndex());
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {        
        // The returned object reaches the next instance only across a configuration change, not
        // after the process is restarted from saved state, so in that case mIsOrientationChange
        // stays false and the list reloads.
        return (true);
    }

	/** 
	 * OnBestOfSelectedListener Interface methods 
	 */
	@Override
	public void onBestOfSelected(VpLocation bo) {
		// A null selection is ignored; the cast requires VpLocation to be Parcelable, or it throws
		// ClassCastException.
		if (bo != null) {
		    BovpApplication.gaTrackerHelper.recordScreenHit(this, BovpApplication.mSelectedMarketId+"-explore-location");
			Intent intent = new Intent();
			intent.setClass(this, DetailsActivity.class);
			intent.putExtra("bestOf", (Parcelable) bo);
	        startActivity(intent);
		}
	}

	/** 
	 * OnResultsUpdatedListener Interface methods 
	 */
	@Override
	public void onResultsUpdated(List<VpLocation> bestOf, String oasUrl) {
		FragmentManager fm = getSupportFragmentManager();
		// The ad fragment is found by its container id rather than its tag; the URL delivered with
		// the results is passed through unchanged.
		AdFragment adFragment = (AdFragment) fm.findFragmentById(R.id.fragment_ad);
		if (adFragment != null) {
			adFragment.showAd(oasUrl);
		}
		
		// The map is updated with every result set even while hidden, and this ends the progress
		// bar started in onNavigationItemSelected.
		ExploreMapFragment mapFragment = (ExploreMapFragment) fm.findFragmentByTag("ExploreMapFragment");
		if (mapFragment != null) {
			mapFragment.hideProgressBar();
			mapFragment.updateMap(bestOf);
		}
	}
	
	/**
	 * OnMapItemSelectedListener Interface methods
	 */
	@Override
	public void onMapItemSelected(VpLocation location) {
        // Same launch as onBestOfSelected, but with no null check and no analytics hit.
        Intent intent = new Intent();
        intent.setClass(this, DetailsActivity.class);
        intent.putExtra("bestOf", (Parcelable) location);
        startActivity(intent);
	}

	/**
	 * OnNavigationListener Interface method
	 */
	@Override
	public boolean onNavigationItemSelected(int itemPosition, final long itemId) {
		boolean isNewCategory = false;
		
		// On the first callback after a retained recreation, nothing is reloaded and false is
		// returned, so the list keeps its current results; every later selection reloads.
		if (mIsOrientationChange == true) {
			mIsOrientationChange = false;
		} else {
			// The category is the spinner item's text from R.array.category_list at that position.
			mCategory = (String) mCategorySpinnerAdapter.getItem(itemPosition);

			BestOfListFragment listFragment = (BestOfListFragment) getSupportFragmentManager().findFragmentByTag("BestOfListFragment");
			listFragment.setCategory(mCategory);
			// Page 1 is set before updateResults so that a new category never continues from the
			// previous category's page.
			listFragment.setPage(1);
			listFragment.updateResults(true);
			
			ExploreMapFragment mapFragment = (ExploreMapFragment) getSupportFragmentManager().findFragmentByTag("ExploreMapFragment");
			if (mapFragment != null) {
				// Shown until onResultsUpdated hides it when the new results arrive.
				mapFragment.showProgressBar();
			}
			
			isNewCategory = true;
		}

		return isNewCategory;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for the two items handled here; all other items get the superclass's answer.
		boolean eventHandled = true;
		Intent intent = new Intent();
		
	    switch (item.getItemId()) {
	        case R.id.options_list_search:
	            intent.setClass(this, SearchActivity.class);
	            startActivity(intent);
	            break;
	        case R.id.options_list_map:
	            /* Show the map for the current list */
	            BovpApplication.gaTrackerHelper.recordScreenHit(this, BovpApplication.mSelectedMarketId+"-explore-map");
	            
	            FragmentManager fm = getSupportFragmentManager();
	            
	            BestOfListFragment listFragment = (BestOfListFragment) getSupportFragmentManager().findFragmentByTag("BestOfListFragment");
	            ExploreMapFragment mapFragment = (ExploreMapFragment) fm.findFragmentByTag("ExploreMapFragment");
	            
	            FragmentTransaction tx = fm.beginTransaction();
				// The map replaces the list in the shared container; addToBackStack makes Back
				// reverse this hide/show and return to the list.
				tx.hide(listFragment);
				tx.show(mapFragment);
				tx.addToBackStack(null);
				tx.commit();
				
				// The map gets the list's current results straight away, independent of the
				// transaction commit, which runs asynchronously.
				mapFragment.updateMap(listFragment.getBestOf());
	            break;
	        default:
	            eventHandled = super.onOptionsItemSelected(item);
	            break;
	    }
	    
	    return eventHandled;
	}
	
}
