/*
 * Application object that holds the market list, the closest market and the user's selected
 * market, and keeps the raw market JSON and the selected market id in default shared preferences
 * so both can be rebuilt after a restart. initMarkets fetches markets through the shared API
 * client, saves them, then picks the selected market from the stored id, falling back to the
 * closest market. setSelectedMarket saves the choice and pushes the market id, and sometimes
 * coordinates, to the API client. getMarkets and getSelectedMarket reload from preferences when
 * the in-memory fields are null, and location results pass to the API client before the caller's
 * handler runs.
 */
package com.dalbebex.app.bovp;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.dalbebex.app.bovp.io.BovpApiClient;
import com.dalbebex.app.bovp.model.Market;
import com.dalbebex.core.CoreApplication;
import com.dalbebex.log.VvmLogger.VvmLogType;
import com.dalbebex.models.ServerDataSection;
import com.dalbebex.models.ServerResponse;
import com.dalbebex.util.GaTrackerHelper;
import com.dalbebex.util.LocationHelper;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class BovpApplication extends CoreApplication {
    public static final String PRIVACY_POLICY_URL = "http://m.sample-places.example/about/privacyPolicy/";
    
	public static final String KEY_MARKETS = "MARKETS";
	public static final String KEY_SELECTED_CITY = "SELECTED_CITY";
	public static final String KEY_MARKET_IDS = "MARKET_IDS";
	/**
	 * Static copies set by setSelectedMarket, so they can be read without the application
	 * instance.
	 */
	public static String mSelectedMarketId;
	public static String mSelectedMarketLocation;
	private Map<String, Market> mMarkets;
	private Market mClosestMarket;
	private String mReadersPollUrl;
	public static final String LOGTAG = "CoreApplication"; 

	/**
	 * Static and created lazily by getApiClient, so every caller in the process gets the same
	 * client.
	 */
	private static BovpApiClient mApiClient;

	public static class StaticHandler extends Handler {
	}

	private Location mLocation;
	private LocationHelper mLocationHelper;
    
	//For Analytics
	public static GaTrackerHelper gaTrackerHelper;
	
	@Override
	public void onCreate() {
		super.onCreate();

		LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
		mLocationHelper = new LocationHelper(manager);
		// True on every process start; callers clear it through setIsFirstStart.
		mFirstStart = true;
		gaTrackerHelper = new GaTrackerHelper();
		mClosestMarket = null;
	}

	public void updateLocation(final Handler handler) {

		// The new location reaches the API client before the caller's handler runs, so requests
		// made from that handler already use it. The caller's handler is called directly, not
		// posted.
		mLocationHelper.getLocation(new StaticHandler() {

			@Override
			public void handleMessage(Message message) {
				mLocation = (Location) message.obj;
				getApiClient().setLocation(mLocation);
				handler.handleMessage(message);
			}

		});
	}

	public Location getLocation() {
		return mLocation;
	}


	@Override
	protected void setCompileLevel() {
		this.compileLevel = CompileLevel.RELEASE;		

	}


	public BovpApiClient getApiClient() {
		if (mApiClient == null) {
			// The base domain is read only when the client is first built.
			mApiClient = new BovpApiClient(this.getBaseDomain());
		}
		return mApiClient;
	}

	

	private boolean mFirstStart;

	public boolean isFirstStart() {
		return mFirstStart;
	}

	public void setIsFirstStart(boolean firstStart) {
		mFirstStart = firstStart;
	}

	public void initMarkets(final Handler handler) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		try {
			// An exception while starting the request is logged and the caller's handler is not
			// called.
			getApiClient().markets(new StaticHandler() {
				@Override
				public void handleMessage(Message msg) {

					ServerResponse serverResponse = (ServerResponse) msg.obj;
					// On a null response the markets stay as they were and the caller's handler is
					// still called.
					if(serverResponse == null){
						CoreApplication.getVvmLogger().e(VvmLogType.APPLICATION, LOGTAG, "serverResponse is null");
						handler.handleMessage(msg);
					}else{
						ServerDataSection dataSection = serverResponse.getSection("markets");
						// The raw markets array is saved under KEY_MARKETS so getMarkets and
						// getSelectedMarket can rebuild the map without a network call.
						mMarkets = Market.getMarketsMap(dataSection.getData());
						Editor editor = prefs.edit();
						editor.putString(KEY_MARKETS, dataSection.getData()
								.toString());
						editor.commit();			

						JSONArray jsonArrayClosestMarket = serverResponse.getSection("closestMarket").getData();				
						// An empty closestMarket section clears any closest market kept from an
						// earlier call.
						if(jsonArrayClosestMarket.length() > 0){ 
							try {
								mClosestMarket = new Market(jsonArrayClosestMarket);
							} catch (JSONException e) {
								e.printStackTrace();
								CoreApplication.getVvmLogger().e(VvmLogType.APPLICATION, LOGTAG, "Error trying to create closest Market, Setting closest market to null");
								mClosestMarket = null;
							}
						}
						else{
							mClosestMarket = null;
						}					


						String marketId = prefs.getString(KEY_SELECTED_CITY, "");
						// If the stored id is not a key in the new map, get returns null and
						// setSelectedMarket ignores it, so an earlier selection stays.
						setSelectedMarket(mMarkets.get(marketId));

						// Fall back to the closest market when no valid market was stored
						if(mSelectedMarket==null && mClosestMarket != null && mMarkets.containsKey(mClosestMarket.getMarketId())){
							// The Market object parsed from the closestMarket section is selected,
							// not the map entry with the same id.
							setSelectedMarket(mClosestMarket);

						}
						// Called after the markets and the selection are updated.
						handler.handleMessage(msg);
					}

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			CoreApplication.getVvmLogger().e(VvmLogType.APPLICATION, LOGTAG, "Error trying to get list of markets");
		}
	}


	private Market mSelectedMarket;

	/**
	 * Sets the selected market.  This is the market of end user will receive
	 * there recommendations from.  This market must be a valid market from the
	 * list of markets that we get back from the RA.
	 * @param market
	 */
	public void setSelectedMarket(Market market) {		
		if (market != null) {
			// With no location provider, the market's own coordinates are handed to the API client
			// as its location.
			if (mLocationHelper.getLocationProvider() == null) {
				mLocation = new Location("");
				mLocation.setLatitude(market.getLatitude());
				mLocation.setLongitude(market.getLongitude());
				getApiClient().setLocation(mLocation);
			}
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			Editor editor = prefs.edit();
			editor.putString(KEY_SELECTED_CITY, market.getMarketId());
			editor.commit();
			mSelectedMarket = market;
			mReadersPollUrl = market.getReadersPollUrl();
			mSelectedMarketId = market.getMarketId();	
			// The label becomes "Current Location" when the chosen market has the closest market's
			// id, otherwise the market's city and state.
			if(mClosestMarket != null){
				if(mSelectedMarketId.equals(mClosestMarket.getMarketId())){
					mSelectedMarketLocation = "Current Location";
				}
				else{
					mSelectedMarketLocation = market.getCityState();
				}
			}
			else{
				mSelectedMarketLocation = market.getCityState();
			}

			// The market id serves as the API client's city code.
			getApiClient().setCityCode(market.getMarketId());
		}

	}


	/**
	 * Gets the closest market
	 * @return the closest market, or null if there is none
	 */
	public Market getClosestMarket() {
		return mClosestMarket;
	}

	/**
	 * Gets the currently selected market
	 */
	public Market getSelectedMarket() {			
		// Rebuilds the selection from preferences only when none is cached, returning null at once
		// if no market JSON was ever saved.
		if (mSelectedMarket == null) {


			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String marketId = prefs.getString(KEY_SELECTED_CITY, "");

			if (mMarkets == null) { 
				try {
					String jsonMarkets = prefs.getString(KEY_MARKETS, null);
					if(jsonMarkets == null){
						return null;
					}else{
						JSONArray jsonMarketArray = new JSONArray(jsonMarkets);
						mMarkets = Market.getMarketsMap(jsonMarketArray);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			/**
			 * mMarkets stays null when the stored markets could not be parsed.
			 */
			if (mMarkets!= null){
				// Unlike getMarkets, this does not call setSelectedMarket, so the API client's
				// city code and the readers poll URL stay unchanged.
				mSelectedMarket = mMarkets.get(marketId);
			}
			else{
				mSelectedMarket = null;
			}


		}

		return mSelectedMarket;
	}

	/**
	 * Gets list of markets.
	 * @return the markets, or null if none could be loaded
	 */
	public Map<String, Market> getMarkets() {
		// Any exception while reading or parsing the saved markets is swallowed, so the result can
		// be null.
		if (mMarkets == null) {			 
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			try {
				String jsonMarkets = prefs.getString(KEY_MARKETS, null);
				JSONArray jsonMarketArray = new JSONArray(jsonMarkets);
				mMarkets = Market.getMarketsMap(jsonMarketArray);
				String marketId = prefs.getString(KEY_SELECTED_CITY, "");
				// This goes through setSelectedMarket, so preferences, the API client city code
				// and the readers poll URL are refreshed too.
				setSelectedMarket(mMarkets.get(marketId));
			} catch (Exception e) {
			}
		}
		return mMarkets;
	}

	/**
	 * Get the readers poll url from the RA. 
	 */
	public String getReadersPoll() {
		// Set from the selected market in setSelectedMarket; a later selection overwrites a value
		// given to setReadersPoll.
		return mReadersPollUrl;
	}

	/**
	 * Set the readers poll url.
	 */
	public void setReadersPoll(String readersPollUrl) {
		mReadersPollUrl = readersPollUrl;
	}


}
