/*
 * Shows the user's bookmarks in a BookmarksListFragment and lets the action bar's list navigation
 * choose the sort order. Choosing a sort resets the fragment's paging, sets the user id and sort
 * key and reloads it. Choosing a bookmark requests its location details from the API client and
 * opens DetailsActivity with the result. The selected navigation index is saved across recreation,
 * and a retained flag suppresses the first navigation callback after a configuration change.
 */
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
import com.dalbebex.app.bovp.ui.fragment.BaseActivityListFragment;
import com.dalbebex.app.bovp.ui.fragment.BookmarksListFragment;
import com.dalbebex.models.ServerDataSection;
import com.dalbebex.models.ServerResponse;
import com.dalbebex.myvoicenation.MyVoiceNation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarksActivity extends BaseSlidingMenuFragmentActivity
  implements ActionBar.OnNavigationListener, BaseActivityListFragment.OnActivitySelectedListener {

  public static final String LOGTAG = "BookmarksActivity";
  private static final String KEY_SELECTED_SORT = "bookmarks_selected_sort";
  /**
   * Positions in the navigation spinner; onNavigationItemSelected maps 0, 1 and 2 to the sort keys
   * "date", "name" and "distance".
   */
  private static int SORT_BOOKMARKS_DATE = 0;
  private static int SORT_BOOKMARKS_NAME = 1;
  private static int SORT_BOOKMARKS_DISTANCE = 2;
  
  SpinnerAdapter mBookmarksSpinnerAdapter;
  
  private BookmarksListFragment mBookmarksListFragment;

  private MyVoiceNation mMvn;
  /**
   * True after recreation from a configuration change, until the first navigation callback clears
   * it.
   */
  private boolean mIsOrientationChange;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.activity_bookmarks);
    
    // onRetainCustomNonConfigurationInstance always returns true, so a non-null value here means
    // this activity replaces one destroyed by a configuration change.
    Object savedState = getLastCustomNonConfigurationInstance();
    if(savedState != null) {
      mIsOrientationChange = (Boolean) getLastCustomNonConfigurationInstance();
    }
    
    mMvn = new MyVoiceNation(this, "YOUR_MVN_APP_KEY", "2", "1");
    // The spinner entries come from bookmarks_list when the MyVoiceNation user is authenticated
    // and from bookmarks_local_list otherwise; both are read by position.
    if (mMvn.isAuthenticated()) {
      mBookmarksSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.bookmarks_list, R.layout.spinner_dropdown_item);
    } else {
      mBookmarksSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.bookmarks_local_list, R.layout.spinner_dropdown_item);
    }
    
    ActionBar actionbar = getSupportActionBar();
    actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
    actionbar.setListNavigationCallbacks(mBookmarksSpinnerAdapter, this);
    actionbar.setDisplayShowTitleEnabled(false);
    
    FragmentManager fm = this.getSupportFragmentManager();
    
    // add bookmarks list fragment
    if (savedInstanceState == null) {
      FragmentTransaction ft = fm.beginTransaction();
      
      mBookmarksListFragment = new BookmarksListFragment();
      ft.add(R.id.fragment_bookmarks, mBookmarksListFragment);
      ft.commit();
    } else {
      // Restores the saved sort; -1, the default when the key is missing, leaves the selection
      // untouched.
      int selected = savedInstanceState.getInt(KEY_SELECTED_SORT, -1);
      if(selected > -1)
        actionbar.setSelectedNavigationItem(selected);
    }
  }
  
  @Override
  public void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);

    // After recreation the fragment manager has re-added the list fragment, so the reference is
    // recovered from its container; onCreate sets it only on a first create.
    if(savedInstanceState != null)
      mBookmarksListFragment = (BookmarksListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_bookmarks);
    
    mBookmarksListFragment.addActivitySelectedListener(this);
  }
  
  @Override
  public void onResume() {
    super.onResume();
    // Marks the bookmarks entry in the shared sliding menu each time this screen returns to the
    // front.
    checkMenuItem(R.string.title_activity_bookmarks);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    return true;
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    
    mBookmarksListFragment.removeActivitySelectedListener(this);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt(KEY_SELECTED_SORT, getSupportActionBar().getSelectedNavigationIndex());
  }
  
  @Override
  public boolean onNavigationItemSelected(int itemPosition, long itemId) {
    // The restored selection fires this callback again; skipping it once means no reload and no
    // extra screen hit right after a rotation.
    if (mIsOrientationChange) {
      mIsOrientationChange = false;
      return false;
    }

    final BookmarksListFragment bookmarkslist = (BookmarksListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_bookmarks);
    
    // A position outside 0 to 2 leaves the sort empty and records no hit, but the list is still
    // reset and reloaded.
    String sort = "";
    if(itemPosition == SORT_BOOKMARKS_NAME) {
      sort = "name";
      BovpApplication.gaTrackerHelper.recordScreenHit(this, BovpApplication.mSelectedMarketId + "-bookmarks-name");
    } else if(itemPosition == SORT_BOOKMARKS_DISTANCE) {
      sort = "distance";
      BovpApplication.gaTrackerHelper.recordScreenHit(this, BovpApplication.mSelectedMarketId + "-bookmarks-distance");
    } else if(itemPosition == SORT_BOOKMARKS_DATE) {
      sort = "date";
      BovpApplication.gaTrackerHelper.recordScreenHit(this, BovpApplication.mSelectedMarketId + "-bookmarks-date");
    }
    
    bookmarkslist.resetPage();
    // reset here get saved in updateResults
    bookmarkslist.setUserID(mMvn.getUser().getUserId());
    bookmarkslist.setBookmarksSort(sort);

    bookmarkslist.updateResults();
    return true;
  }

  // open details activity for the selected bookmark
  @Override
  public void onActivitySelected(Activity activity) {
    if(activity == null)
      return;
    
    // A second MyVoiceNation instance is built here to supply the current user's id for the
    // details request.
    final MyVoiceNation mvn = new MyVoiceNation(this, "YOUR_MVN_APP_KEY", "2", "1");
    BovpApiClient apiClient = ((BovpApplication) this.getApplication()).getApiClient();
    try{
  // The handler runs when the response arrives; a null response or a missing "solr" section leaves
  // the user on this screen with nothing opened.
  apiClient.locationDetails(activity.getLocationId(), mvn.getUser().getUserId(), new StaticHandler() {
    @Override
    public void handleMessage(Message msg) {
      ServerResponse serverResponse = (ServerResponse) msg.obj;
      if(serverResponse != null){
        ServerDataSection solr = serverResponse.getSection("solr");
        if(solr != null) {
          JSONArray data = solr.getData();
          
          try {
            // Only the first "solr" record builds the location; the "userreviews", "quicktips" and
            // "isBookmarked" sections are attached only when present.
            final JSONObject obj = data.getJSONObject(0);
            
            ServerDataSection reviews = serverResponse.getSection("userreviews");
            ServerDataSection tips = serverResponse.getSection("quicktips");
            ServerDataSection isBookmarked = serverResponse.getSection("isBookmarked");
            
            final VpLocation location = new VpLocation(obj);
            if(reviews != null)
              location.setReviews(reviews.getData());
            if(tips != null)
              location.setQuicktips(tips.getData());
            if(isBookmarked != null)
              location.setIsBookmarked(isBookmarked.getData());
            
            Intent intent = new Intent();
            intent.setClass(BookmarksActivity.this, DetailsActivity.class);
            // The location is passed as a Parcelable extra together with "from" set to
            // "activities" for DetailsActivity.
            intent.putExtra("bestOf", (Parcelable) location);
            intent.putExtra("from", "activities");
            startActivity(intent);
          } catch(JSONException e) {
            // An empty or malformed data array is logged and the details screen is not opened.
            Log.v(LOGTAG, "caught JSONException:"+e.toString());
            e.printStackTrace();
          }
        }
      }
    }
  });
    } catch (Exception e) {
      // Catches failures thrown while starting the request, before any response arrives.
      e.printStackTrace();
    }
  }
}
