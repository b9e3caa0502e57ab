package com.dalbebex.app.bovp.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.log.VvmLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One market, parsed from the markets feed. Several static helpers turn a whole JSONArray into a
 * list, array, map or per-field arrays.
 */
public class Market implements Parcelable {
	public static final String LOGTAG = "MarketModel";
	
	public static final String KEY_OBJID = "objid";
	public static final String KEY_DISPLAY_NAME = "displayname";
	public static final String KEY_CITY_ID = "cityid";
	public static final String KEY_MARKET_ID = "marketid";
	public static final String KEY_OAS_ID = "oasid";
	public static final String KEY_READERS_POLL_URL = "readers_poll_url";
	public static final String KEY_CITY_STATE = "cityState";
	public static final String KEY_LATITUDE = "latitude";
	public static final String KEY_LONGITUDE = "longitude";
	
	public static final Parcelable.Creator<Market> CREATOR = new Parcelable.Creator<Market>() {
		@Override
		public Market createFromParcel(Parcel in) {
			return new Market(in);
		}
		
		@Override
		public Market[] newArray(int size) {
			return new Market[size];
		}
	};
	
	private int mObjid;
	private String mDisplayName;
	private String mCityId;
	private String mMarketId;
	private String mOasId;
	private String mReadersPollUrl;
	private String mCityState;
	/**
	 * These are boxed Doubles, but writeToParcel unboxes them. Every constructor therefore has to
	 * assign a value.
	 */
	private Double mLatitude;
	private Double mLongitude;
	
	public Market() {
		this.mObjid = 0;
		this.mDisplayName = "";
		this.mCityId = "";
		this.mMarketId = "";
		this.mOasId = "";
		this.mReadersPollUrl = "";
		this.mCityState = "";
		// The no-arg constructor sets both coordinates to -180.0 instead of leaving them null, so
		// the object can still be written to a Parcel.
		this.mLatitude = -180.0;
		this.mLongitude = -180.0;
	}
	
	/**
	 * Read order must match writeToParcel field for field.
	 */
	public Market(Parcel in) {
		this.mObjid = in.readInt();
		this.mDisplayName = in.readString();
		this.mCityId = in.readString();
		this.mMarketId = in.readString();
		this.mOasId = in.readString();
		this.mReadersPollUrl = in.readString();
		this.mCityState = in.readString();
		this.mLatitude = in.readDouble();
		this.mLongitude = in.readDouble();
	}
	
	public Market(JSONObject market) throws JSONException {
		this.mObjid = market.getInt(KEY_OBJID);
		this.mDisplayName = market.getString(KEY_DISPLAY_NAME);
		this.mCityId = market.getString(KEY_CITY_ID);
		this.mMarketId = market.getString(KEY_MARKET_ID);
		this.mOasId = market.getString(KEY_OAS_ID);
		this.mReadersPollUrl = market.getString(KEY_READERS_POLL_URL);
		this.mCityState = market.getString(KEY_CITY_STATE);
		this.mLatitude = market.getDouble(KEY_LATITUDE);
		this.mLongitude = market.getDouble(KEY_LONGITUDE);
	}
	
	/**
	 * Uses only the first element. An empty array throws JSONException.
	 */
	public Market(JSONArray market) throws JSONException {
		this(market.getJSONObject(0));
	}
	
	public int getObjid() {
		return mObjid;
	}
	
	public String getDisplayName() {
		return mDisplayName;
	}
	
	public String getCityId() {
		return mCityId;
	}
	
	public String getMarketId() {
		return mMarketId;
	}
	
	public String getOasId() {
		return mOasId;
	}
	
	public String getReadersPollUrl() {
		return mReadersPollUrl;
	}
	
	public String getCityState() {
		return mCityState;
	}
	
	public Double getLatitude() {
		return mLatitude;
	}
	
	public Double getLongitude() {
		return mLongitude;
	}
	
	// [START CONVERSIONS]
	/**
	 * Function to create Markets List from received JSONArray.
	 * 
	 * @param markets - JSONArray with markets.
	 * @return Returns a List of <code>Markets</code>
	 */
	public static List<Market> getMarketsList(JSONArray markets) {
		// Entries that fail to parse are logged and dropped. The list can then be shorter than the
		// input, and its positions no longer line up with the JSON indices.
		final List<Market> marketList = new ArrayList<Market>();
		final int jsonLength = markets.length();
		
		for (int i = 0; i < jsonLength; i++) {
			try {
				marketList.add(new Market(markets.getJSONObject(i)));
			} catch (JSONException e) {
				CoreApplication
						.getVvmLogger()
						.e(VvmLogger.VvmLogType.APPLICATION, LOGTAG,
								"Error building Market list from JSON Array");
				e.printStackTrace();
			}
		}
		
		return marketList;
	}
	
	/**
	 * Function to create a markets array from received JSONArray.
	 * 
	 * @param markets - JSONArray with markets.
	 * @return Returns an array of <code>Markets</code>
	 */
	public static Market[] getMarketsArray(JSONArray markets) {
		final int jsonLength = markets.length();
		// Unlike the list variant, the length always equals the input length. An entry that fails
		// to parse leaves null at its index.
		final Market[] marketList = new Market[jsonLength];
		
		for (int i = 0; i < jsonLength; i++) {
			try {
				marketList[i] = new Market(markets.getJSONObject(i));
			} catch (JSONException e) {
				CoreApplication
						.getVvmLogger()
						.e(VvmLogger.VvmLogType.APPLICATION, LOGTAG,
								"Error building Market array from JSON Array");
				e.printStackTrace();
			}
		}
		
		return marketList;
	}
	
	/**
	 * Function to create a Market Map from received JSONArray.
	 * 
	 * @param markets - JSONArray with markets.
	 * @return Returns a map of <code>Markets</code>
	 */
	public static Map<String, Market> getMarketsMap(JSONArray markets) {
		// Keyed by market id. When two entries share an id, the later one replaces the earlier.
		// Entries that fail to parse are left out, as in the list variant.
		Map<String, Market> marketMap = new HashMap<String, Market>();
		List<Market> marketList = getMarketsList(markets);
		
		for (Market market : marketList) {
			marketMap.put(market.getMarketId(), market);
		}
		
		return marketMap;
	}
	
	/**
	 * Function that creates an array of market ids based on the JSONArray received.
	 * 
	 * @param markets - JSONArray with Markets.
	 * @return Returns an array of MarketIds.
	 */
	public static String[] getMarketsIds(JSONArray markets) {
		final int jsonLength = markets.length();
		// Positions match the input array. An entry that fails to parse leaves null at its index.
		final String[] marketList = new String[jsonLength];
		Market market;
		
		for (int i = 0; i < jsonLength; i++) {
			try {
				market = new Market(markets.getJSONObject(i));
				marketList[i] = market.getMarketId();
			} catch (JSONException e) {
				CoreApplication
						.getVvmLogger()
						.e(VvmLogger.VvmLogType.APPLICATION, LOGTAG,
								"Error building Market ids array from JSON Array");
				e.printStackTrace();
			}
		}
		
		return marketList;
	}
	
	/**
	 * Function that creates an array of market reader's polls url based on the
	 * JSONArray received.
	 * 
	 * @param markets - JSONArray with Markets.
	 * @return Returns an array of Markets reader's polls url.
	 */
	public static String[] getMarketsReadersPollUrls(JSONArray markets) {
		final int jsonLength = markets.length();
		// Positions match the input array. An entry that fails to parse leaves a null url at its
		// index.
		final String[] marketList = new String[jsonLength];
		
		Market market;
		
		for (int i = 0; i < jsonLength; i++) {
			try {
				market = new Market(markets.getJSONObject(i));
				marketList[i] = market.getReadersPollUrl();
			} catch (JSONException e) {
				CoreApplication
						.getVvmLogger()
						.e(VvmLogger.VvmLogType.APPLICATION, LOGTAG,
								"Error building Market readers poll urls array from JSON Array");
				e.printStackTrace();
			}
		}
		
		return marketList;
	}
	
	// [END CONVERSIONS]
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order is the contract that Market(Parcel) reads back.
		dest.writeInt(mObjid);
		dest.writeString(mDisplayName);
		dest.writeString(mCityId);
		dest.writeString(mMarketId);
		dest.writeString(mOasId);
		dest.writeString(mReadersPollUrl);
		dest.writeString(mCityState);
		dest.writeDouble(mLatitude);
		dest.writeDouble(mLongitude);
	}
}
