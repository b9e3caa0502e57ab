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

/**
 * Application-wide market, location and API client state at the QA compile level. It has no
 * fallback to the closest market and no location substitution on selection.
 */
public class NewBovpApplication extends CoreApplication {
	
    
	public static final String KEY_MARKETS = "MARKETS";
	public static final String KEY_SELECTED_CITY = "SELECTED_CITY";
	public static final String KEY_MARKET_IDS = "MARKET_IDS";	
	public static String mSelectedMarketId;

	private Map<String, Market> mMarkets;
	private Market mClosestMarket;
	private String mReadersPollUrl;
	public static final String LOGTAG = "CoreApplication"; 

	/**
	 * Static, so all callers share one lazily created client.
	 */
	private static BovpApiClient mApiClient;
    public static final String PRIVACY_POLICY_URL = "http://m.sample-places.example/about/privacyPolicy/";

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
		mFirstStart = true;
		gaTrackerHelper = new GaTrackerHelper();	
	}

	public void updateLocation(final Handler handler) {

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
		this.compileLevel = CompileLevel.QA;
		

	}


	public BovpApiClient getApiClient() {
		if (mApiClient == null) {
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
			// Reuses BovpApplication's empty Handler subclass for the callback.
			getApiClient().markets(new BovpApplication.StaticHandler() {
				@Override
				public void handleMessage(Message msg) {

					ServerResponse serverResponse = (ServerResponse) msg.obj;					
					// On a null response the markets stay as they were and the caller's handler is
					// still called.
					if (serverResponse == null) {
						CoreApplication.getVvmLogger().e(VvmLogType.APPLICATION, LOGTAG, "serverResponse is null");
						handler.handleMessage(msg);
						return;
					}
					ServerDataSection dataSection = serverResponse.getSection("markets");
					mMarkets = Market.getMarketsMap(dataSection.getData());
					
					Editor editor = prefs.edit();
					// The raw market list is persisted for the lazy rebuild in getSelectedMarket
					// and getMarkets.
					editor.putString(KEY_MARKETS, dataSection.getData()
							.toString());
					editor.commit();			

					JSONArray jsonArrayClosestMarket = serverResponse.getSection("closestMarket").getData();				
					// An empty closestMarket section clears any previous closest market.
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
					// Only the stored id is tried. An id not in the fresh list yields null, which
					// setSelectedMarket ignores, keeping the earlier selection.
					setSelectedMarket(mMarkets.get(marketId));
					// Called after the markets, closest market and selection are all updated.
					handler.handleMessage(msg);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			// Only exceptions thrown by markets() itself land here. The handler is not called
			// then.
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
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			Editor editor = prefs.edit();
			editor.putString(KEY_SELECTED_CITY, market.getMarketId());
			// Persisted so the selection survives restarts. commit() writes synchronously.
			editor.commit();
			mSelectedMarket = market;
			mReadersPollUrl = market.getReadersPollUrl();
			mSelectedMarketId = market.getMarketId();
			// Later API requests are scoped to this market's id.
			getApiClient().setCityCode(market.getMarketId());
		}
       
	}


    /**
     * Gets the closest market
     * @return the closest market, or null if there is none
     */
    public Market getClosestMarket(){
        // Null before initMarkets completes, when the section was empty, or when parsing it
        // failed.
        return mClosestMarket;
    }
	/**
	 * Gets the currently selected market
	 */
	public Market getSelectedMarket() {			
		// Restores the selection lazily from preferences, rebuilding the market list first if
		// needed.
		if (mSelectedMarket == null) {


			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String marketId = prefs.getString(KEY_SELECTED_CITY, "");

			if (mMarkets == null) { 
				try {
					String jsonMarkets = prefs.getString(KEY_MARKETS, null);
					if(jsonMarkets == null){
						// With no stored list nothing is cached, so the next call tries again.
						return null;
					}
					
					JSONArray jsonMarketArray = new JSONArray(jsonMarkets);
					if(jsonMarketArray == null){
						mMarkets = null;
					}else{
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
				// Null when the stored id is absent from the list.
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
     * can return null so take caution in the use of the return value
	 * @return the markets, or null if none could be loaded
	 */
	public Map<String, Market> getMarkets() {
		// Any failure, including no stored list, is swallowed and leaves mMarkets null.
		if (mMarkets == null) {			 
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			try {
				JSONArray jsonMarketArray = new JSONArray(prefs.getString(KEY_MARKETS, null));
				mMarkets = Market.getMarketsMap(jsonMarketArray);
				String marketId = prefs.getString(KEY_SELECTED_CITY, "");
				// Also reapplies the stored selection, rewriting the preference and resetting the
				// API client's city code.
				setSelectedMarket(mMarkets.get(marketId));
			} catch (Exception e) {
                //can return null so take caution in the use of the return value
			}
		}
		return mMarkets;
	}

	/**
	 * Get the readers poll url from the RA. 
	 */
	public String getReadersPoll() {
		return mReadersPollUrl;
	}

	/**
	 * Set the readers poll url.
	 */
	public void setReadersPoll(String readersPollUrl) {
		mReadersPollUrl = readersPollUrl;
	}
}
