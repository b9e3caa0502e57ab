/*
 * Decides which market (city) the app uses and then starts ExploreActivity. Each time the activity
 * is resumed after receiving an intent, init loads the markets through the application object.
 * Depending on the "new_market" extra, a stored market and the availability of a location
 * provider, it then shows the city chooser, launches straight away, or fetches the location and
 * reloads the markets. The asynchronous steps are chained through Handler callbacks passed to
 * BovpApplication.initMarkets and updateLocation. When the chosen market has a city id,
 * city-specific images fade in and the launch follows 2 seconds later. Resuming without a new
 * intent finishes the launcher.
 */
package com.dalbebex.app.bovp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrario.bestof.R;
import com.dalbebex.app.bovp.BovpApplication;
import com.dalbebex.app.bovp.model.Market;
import com.dalbebex.core.CoreApplication;
import com.dalbebex.log.VvmLogger;
import com.dalbebex.util.LocationHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class LauncherActivity extends Activity {
	
	/**
	 * The one target that every launch path reaches through mListLauncher.
	 */
	private static final Class<ExploreActivity> LAUNCH_ME = ExploreActivity.class;	
	
	/**
	 * Both animations are created by initAnimations, which init calls first; the show methods
	 * below are only reached after that, so the fields are non-null when those methods use them.
	 */
	private AlphaAnimation mFadeIn;
	private AlphaAnimation mFadeOut;
	/**
	 * Set when an intent arrives and cleared once init runs, so onResume either runs init or
	 * closes the launcher.
	 */
	private boolean mStartedFromIntent = false;
	
	/*-----------------------------------------------------------
	 * 
	 *  Runnables
	 */
	private final Runnable mListLauncher = new Runnable() {
		// The launcher is not finished here; it finishes on its next onResume, when the flag is
		// false.
		public void run() {
			Intent intent = new Intent();
			intent.setClass(LauncherActivity.this, LAUNCH_ME);
			startActivity(intent);
		}
	};
	
	/*-----------------------------------------------------------
	 * 
	 *  Handlers
	 */
	private final StaticHandler mInitMarketsAndStartDefaultActivityHandler = new StaticHandler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.obj is expected to carry the Location produced by updateLocation; any other type
			// makes the cast throw.
			Location userLocation = (Location) msg.obj;
			// The location goes to the API client before initMarkets is called again, and that
			// call then continues into mStartDefaultActivityHandlerDelayed.
			BovpApplication app = (BovpApplication) getApplication();
			
			/* Set the user location */
			app.getApiClient().setLocation(userLocation);			
			
			/* Init markets and then start the default activity */
			initMarkets(mStartDefaultActivityHandlerDelayed);
			
			CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, "Launcher", "Location set");
		}
	};
	
	private final StaticHandler mShowChooseCityHandler = new StaticHandler() {
		@Override
		public void handleMessage(Message msg) {
			showChooseCity();
		}
	};
	
	private final StaticHandler mStartDefaultActivityHandlerDelayed = new StaticHandler() {
		@Override
		public void handleMessage(Message msg) {
			BovpApplication app = (BovpApplication) getApplication();
			
			// The label uses mSelectedMarketId as it stands when this message is handled.
			BovpApplication.gaTrackerHelper.recordEventHit(getApplicationContext(), BovpApplication.mSelectedMarketId+"-launcher", "location", "set", 0L);
			
			/* If markets initialized successfully */
			Market selectedMarket = app.getSelectedMarket();
			// A null market means no market was selected after initialization, so the user is
			// asked to choose a city.
			if (selectedMarket != null) {
				showLocalBranding(app.getSelectedMarket());
				
				/* After 2 seconds, continue */
				StaticHandler handler = new StaticHandler();
				// 2000 ms leaves the branding fully visible before the launch: its fade-in starts
				// at 600 ms and lasts 500 ms, so it is done at 1100 ms.
				handler.postDelayed(mListLauncher, 2000L);
				
				CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, "Launcher", "Markets set");			
			} else {
				showChooseCity();
			}
		}
	};
	
	/*-----------------------------------------------------------
	 * 
	 *  Listeners
	 */
	private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					BovpApplication app = (BovpApplication) getApplication();
					Map<String, Market> markets = app.getMarkets();
					// The market id comes from the row's tag, set in
					// ChooseCityListAdapter.getView, so the lookup does not depend on the sorted
					// position.
					String marketId = (String) view.getTag();
					Market market = markets.get(marketId);
					String cityId = market.getCityId();
					
					/* Set this selected market on the app level */
					app.setSelectedMarket(market);
					
					BovpApplication.gaTrackerHelper.recordEventHit(getApplicationContext(), BovpApplication.mSelectedMarketId+"-launcher", "location", "change", 0L);
					
					// Branding drawables are named after the city id, so without an id the launch
					// is posted immediately with no delay.
					if (cityId != null && !cityId.isEmpty()) {
						showLocalBranding(market);
						
						/* After 2 seconds, continue */
						StaticHandler handler = new StaticHandler();
						handler.postDelayed(mListLauncher, 2000L);
					} else {
						StaticHandler handler = new StaticHandler();
						handler.post(mListLauncher);
					}
				}
			};
			
	private final View.OnClickListener mSuggestCityClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens a chooser for a send intent addressed to the feedback address from resources,
			// with a preset subject.
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {getString(R.string.feedback_email)});
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.suggestcity_subject));
			startActivity(Intent.createChooser(emailIntent, "Suggest a city..."));
		}
	};

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launcher);
		
		/* Boot the activity if started from an intent, else do nothing */
		if (getIntent() != null) {
			// Marks the first onResume to run init.
			mStartedFromIntent = true;
		}
	}
	
	@Override
    public void onNewIntent(Intent intent) {
        // Kept, so init reads this intent's "new_market" extra.
        setIntent(intent);
        // onResume follows onNewIntent, so this makes init run again instead of finishing the
        // launcher.
        mStartedFromIntent = true;
    }
	
	@Override
	public void onResume() {
		super.onResume();

		if (mStartedFromIntent == true) {
			/* Kick off our inits */
			init();
			
			// Cleared so that returning here later, for example with Back from ExploreActivity,
			// finishes the launcher.
			mStartedFromIntent = false;
		} else {
			/* Close the launcher */
			finish();
		}
	}

	/**
	 * Returns true when the app already has a selected market, and in that case also starts the
	 * launch itself: it waits for a location refresh when a provider exists, otherwise it posts
	 * mListLauncher at once. Callers must not launch again when this returns true.
	 */
	private boolean userAlreadySelectedMarket() {
		BovpApplication app = (BovpApplication) getApplication();
		Market selectedMarket = app.getSelectedMarket();
		boolean isSet = false;
		
		if (selectedMarket != null) {
			isSet = true;
			
			/* Refresh the location first if a provider is available */
			if(isLocationServiceEnabled()) {
				showProgressBar();
				updateLocation(new StaticHandler() {
					@Override
					public void handleMessage(Message msg) {
						StaticHandler launcherHandler = new StaticHandler();
						launcherHandler.post(mListLauncher);
					}
				});
			} else {
				StaticHandler launcherHandler = new StaticHandler();
				launcherHandler.post(mListLauncher);
			}
		}
		
		return isSet;
	}
	
	private boolean userSelectedNewMarket() {
		// The extra defaults to false when it is absent.
		return getIntent().getBooleanExtra("new_market", false);
	}
	
	/**
	 * Initialize the markets
	 * @param stateCallback
	 */
	private void initMarkets(StaticHandler stateCallback) {
		BovpApplication app = (BovpApplication) getApplication();
		app.initMarkets(stateCallback);
	}
	
	/**
	 * Update the user location
	 */
	private void updateLocation(StaticHandler stateCallback) {
		BovpApplication app = (BovpApplication) getApplication();
		app.updateLocation(stateCallback);		
	}
	
	/**
	 * Check whether a location provider is available
	 */
	private boolean isLocationServiceEnabled() {
		// A null provider from LocationHelper is treated as no location service.
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		LocationHelper locationHelper = new LocationHelper(locationManager);
		String locationProvider = locationHelper.getLocationProvider();
		
		return locationProvider != null;
	}
	
	private void showChooseCity() {
		final BovpApplication app = (BovpApplication) getApplication();
		final ListView listView = (ListView) findViewById(R.id.list_choosecity);
		// The values are copied into a list so they can be sorted by display name, ignoring case.
		// Without markets (none loaded and none stored) the list is empty.
		Map<String, Market> markets = app.getMarkets();
		List<Market> adapterData = markets == null ? new ArrayList<Market>() : new ArrayList<Market>(markets.values());
		
		/* Sort the adapter data by city */
		Collections.sort(adapterData, new Comparator<Market>() {
			@Override
			public int compare(Market lhs, Market rhs) {
				return lhs.getDisplayName().compareToIgnoreCase(rhs.getDisplayName());
			}
		});
		
		// Clicks are resolved through the row tag, so sorting the data does not affect which
		// market is chosen.
		listView.setOnItemClickListener(mOnItemClickListener);
		
		ListAdapter listAdapter = new ChooseCityListAdapter(this, adapterData);
		listView.setAdapter(listAdapter);
		
		// The splash images and the progress bar are hidden before the chooser fades in.
		findViewById(R.id.image_loading).setVisibility(View.GONE);
		findViewById(R.id.image_poweredby).setVisibility(View.GONE);
		findViewById(R.id.wrapper_progressbar).setVisibility(View.GONE);
		
		// mFadeIn is shared, and showLocalBranding changes its offset to 600, so every caller sets
		// its own offset before starting it.
		mFadeIn.setStartOffset(100);
		View showView = findViewById(R.id.wrapper_choosecity);
		showView.startAnimation(mFadeIn);
		showView.setVisibility(View.VISIBLE);
		
		/* Setup the "Suggest a city" button */
		findViewById(R.id.button_suggestcity).setOnClickListener(mSuggestCityClickListener);
	}

	private void showProgressBar() {
		findViewById(R.id.image_loading).setVisibility(View.GONE);
		findViewById(R.id.image_poweredby).setVisibility(View.GONE);
		findViewById(R.id.wrapper_choosecity).setVisibility(View.GONE);
		
		mFadeIn.setStartOffset(100);
		View showView = findViewById(R.id.wrapper_progressbar);
		showView.startAnimation(mFadeIn);
		showView.setVisibility(View.VISIBLE);
	}
	
	private void showLocalBranding(Market market) {		
		/* Local branding */			
		final ImageView loadingImageView = (ImageView) findViewById(R.id.image_loading);
		final ImageView poweredByImageView = (ImageView) findViewById(R.id.image_poweredby);
		
		final View chooseCityWrapper = findViewById(R.id.wrapper_choosecity);
		final View progressWrapper = findViewById(R.id.wrapper_progressbar);
		
		// getIdentifier looks up "loading_<cityId>" and "poweredby_<cityId>" by name at runtime
		// and returns 0 when no such drawable exists.
		int drawableId = getResources().getIdentifier("loading_" + market.getCityId(), "drawable", getPackageName());
		int drawablePoweredById = getResources().getIdentifier("poweredby_" + market.getCityId(), "drawable", getPackageName());
		
		// The fade-out starts at 100 ms and lasts 500 ms, ending at 600 ms, which is exactly when
		// the branding fade-in begins.
		mFadeOut.setStartOffset(100);
		mFadeIn.setStartOffset(600);
		
		chooseCityWrapper.startAnimation(mFadeOut);
		chooseCityWrapper.setVisibility(View.GONE);
		
		// The progress wrapper is faded only if it is showing.
		if (progressWrapper.getVisibility() != View.GONE) {
			
			progressWrapper.startAnimation(mFadeOut);
			progressWrapper.setVisibility(View.GONE);
		}
		
		loadingImageView.setImageResource(drawableId);
		poweredByImageView.setImageResource(drawablePoweredById);
		
		loadingImageView.startAnimation(mFadeIn);
		loadingImageView.setVisibility(View.VISIBLE);
		
		poweredByImageView.startAnimation(mFadeIn);
		poweredByImageView.setVisibility(View.VISIBLE);
	}
	
	private void init() {
		initAnimations();
		
		// When a new market is requested, the chooser is shown after the markets load, whatever
		// market is stored.
		if (userSelectedNewMarket()) {
			initMarkets(mShowChooseCityHandler);			
		} else {
			initMarkets(new StaticHandler() {
				@Override
				public void handleMessage(Message msg) {	
					// If no market is stored, the location path runs updateLocation, then
					// mInitMarketsAndStartDefaultActivityHandler, which loads the markets again
					// and ends in mStartDefaultActivityHandlerDelayed.
					if (!userAlreadySelectedMarket()) {
						if(isLocationServiceEnabled()) {
							showProgressBar();
							updateLocation(mInitMarketsAndStartDefaultActivityHandler);
						} else {
							// Without a location provider, the markets are loaded again and the
							// chooser is shown.
							initMarkets(mShowChooseCityHandler);
						}
					}
				}
			});
		}
	}
	
	private void initAnimations() {
		// Both fades last 500 ms; offsets start at 0 and are set by each caller.
		mFadeIn = new AlphaAnimation(0.0f, 1.0f);
		mFadeIn.setDuration(500);
		mFadeIn.setStartOffset(0);
	
		mFadeOut = new AlphaAnimation(1.0f, 0.0f);
		mFadeOut.setDuration(500);
		mFadeOut.setStartOffset(0);
	}
	
	/**
	 * Resource 0 is passed because getView inflates its own row; the row's root view is cast to
	 * TextView and holds the market id as its tag.
	 */
	private class ChooseCityListAdapter extends ArrayAdapter<Market> {
		public ChooseCityListAdapter(Context context, List<Market> data) {
			super(context, 0, data);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			
			// Recycled rows are reused; only new rows are inflated.
			if (convertView != null) {
				view = convertView;
			} else {
				view = LayoutInflater.from(LauncherActivity.this).inflate(R.layout.fragment_choosecity_listview_row, null);
			}
			
			Market market = getItem(position);
			TextView cityTextView = (TextView) view;
			
			String bestOfCity = market.getDisplayName();
			String marketId = market.getMarketId();
			// Display names are shown in upper case, and the tag carries the id that onItemClick
			// uses for the lookup.
			cityTextView.setText(bestOfCity.toUpperCase());
			cityTextView.setTag(marketId);
			
			return view;
		}
	}

	/**
	 * A Handler subclass with no overrides; the no-argument Handler constructor binds each
	 * instance to the looper of the thread that creates it.
	 */
	private static class StaticHandler extends Handler { }


}
