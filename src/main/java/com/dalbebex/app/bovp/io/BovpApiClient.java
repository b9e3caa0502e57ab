/*
 * Request builder for the mobile API that keeps search context between calls and sends each
 * request through the inherited getAsyncResponse with a caller's handler. Setters store city code,
 * device location, a where filter, keywords and near coordinates. buildUri(path) adds city code,
 * location and where to every URL, while keywords and near coordinates feed only search. Each
 * request method gathers its own parameters and builds the URI, and user-specific calls first
 * remove any cached response under that URI. Set the context before calling a request method,
 * since it is read when the URI is built.
 */
package com.dalbebex.app.bovp.io;

import android.location.Location;
import android.net.Uri;

import com.dalbebex.app.bovp.BovpApplication;
import com.dalbebex.app.bovp.ui.BaseSlidingMenuFragmentActivity;
import com.dalbebex.core.CoreApplication;
import com.dalbebex.util.ApiClient;

import java.util.HashMap;
import java.util.Map;

public class BovpApiClient extends ApiClient {
	public interface ICityCodeChanged {
		void onCityCodeChanged();
	}
	
    /**
     * Page size sent by bestofvp and search; the activity overloads take the limit from the
     * caller.
     */
    private static final int DEFAULT_LIST_LIMIT = 20;

	/**
	 * Context fields: mCityCode, mLocation and mWhere go into every URL built by buildUri(path),
	 * while mKeywords, mLatitude and mLongitude are read only by search.
	 */
	private String mCityCode;
	private Location mLocation;
	private String mKeywords;
	private String mWhere;
	private String mLatitude;
	private String mLongitude;
	
	public static final String LOGTAG = "BovpApiClient";

	public BovpApiClient(String baseDomain) {
		super(baseDomain);
	}

    public void setLocation(Location location) {
    	mLocation = location;
    }
    
    public void setCityCode(String code) {
		mCityCode = code;
    }
    
    public void setKeywords(String keywords) {
    	mKeywords = keywords;
    }
    
	public String getKeywords() {
		return mKeywords;
	}
    public void clearNearLatLng() {
    	mLatitude = null;
    	mLongitude = null;
    }
    
    public void setWhere(String where) {
    	mWhere = where;
    }

    public void clearWhere() {
    	mWhere = null;
    }
    
    /**
     * String.valueOf on a null Double yields the text "null", which still passes the null check in
     * search; clearNearLatLng is what removes the coordinates.
     */
    public void setNearLatLng(Double lat, Double lng) {
    	mLatitude = String.valueOf(lat);
    	mLongitude = String.valueOf(lng);
    }
    
    @Override
    protected String buildUri(String path) {
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme("http");
		uriBuilder.authority(getBaseDomain());
		uriBuilder.path(path);
		String uri = uriBuilder.build().toString();
		Map<String, String> queryParams = new HashMap<String, String>();
		if (mLocation != null) {
			queryParams.put("lat", String.valueOf(mLocation.getLatitude()));
			queryParams.put("lng", String.valueOf(mLocation.getLongitude()));
		}
		// citycode is put even when mCityCode is null, so how a missing city code appears is left
		// to addParamsToUri.
		queryParams.put("citycode", mCityCode);
		// A blank where such as "  " is left out rather than sent.
		if (mWhere != null && mWhere.trim().length() > 0) {
			queryParams.put("where", mWhere);
		}

		// If appending fails, the exception is printed and the URI without any context parameters
		// is returned.
		try {
			uri = addParamsToUri(uri, queryParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uri;
	}
    
    public void bestofvp(final BovpApplication.StaticHandler handler) throws Exception {
    	bestofvp(1, null, handler);
    }

    /**
     * Both bestofvp and search call mobileapi/search; the type=bestofvp parameter sets this list
     * apart, and pages count from 1, as the one-argument overload shows.
     */
    public void bestofvp(int page, String section, final BovpApplication.StaticHandler handler) throws Exception {
    	Map<String, String> queryParams = new HashMap<String, String>();
		queryParams.put("type", "bestofvp");
		queryParams.put("page",String.valueOf(page));
		queryParams.put("limit",String.valueOf(DEFAULT_LIST_LIMIT));
		if (section != null) {
			// map the displayed category name to the server's section value
			String encodedSection = "";
			if (section.equals("FOOD & DRINK")) {
				encodedSection = "Food*Drink";
			} else if (section.equals("ARTS & ENTERTAINMENT")) {
				encodedSection = "Arts*Entertainment";
			} else if (section.equals("SHOPPING & SERVICES")) {
				encodedSection = "Shopping*Services";
			} else if (section.equals("SPORTS & RECREATION")) {
				encodedSection = "Sports*Recreation";
			}
			// A label outside the four above, e.g. "NIGHTLIFE", leaves encodedSection empty, so
			// the request carries no section parameter.
			if (!encodedSection.isEmpty()) {
				queryParams.put("section",encodedSection);
			}
		}

		String uri = buildUri("mobileapi/search", queryParams);
		getAsyncResponse(handler, uri);
    }

    public void search(final BovpApplication.StaticHandler handler) throws Exception {
    	search(1, handler);
    }
    
    public void search(int page, final BovpApplication.StaticHandler handler) throws Exception {
    	search(page, null, handler);
    }
    
    /**
     * Keywords passed here replace the stored ones, while null keeps them, so search(1, "pizza",
     * h) followed by search(2, h) asks for page 2 of the same pizza query.
     */
    public void search(int page, String keywords, final BovpApplication.StaticHandler handler) throws Exception {
    	if (keywords != null) {
        	mKeywords = keywords;
    	}
		Map<String, String> queryParams = new HashMap<String, String>();
		queryParams.put("page",String.valueOf(page));
		queryParams.put("limit",String.valueOf(DEFAULT_LIST_LIMIT));

		// Passing "" as keywords replaces the stored value and, being empty, sends no find
		// parameter.
		if (mKeywords != null && !mKeywords.isEmpty()) {
			queryParams.put("find",mKeywords);
		}
		
		// Near coordinates go out as s_lat and s_lng, separate from the lat and lng that buildUri
		// takes from mLocation.
		if (mLatitude != null && mLongitude != null) {
			queryParams.put("s_lat",mLatitude);
			queryParams.put("s_lng",mLongitude);
		}
		String uri = buildUri("mobileapi/search", queryParams);
		getAsyncResponse(handler, uri);
    }

	public void locationDetails(String location, String mvnUserid, final BaseSlidingMenuFragmentActivity.StaticHandler staticHandler) throws Exception {
		Map<String, String> queryParams = new HashMap<String, String>();
		queryParams.put("location", location);
		if(mvnUserid!=null) {
			queryParams.put("user", mvnUserid);
		}
		String uri = buildUri("mobileapi/locationDetails", queryParams);
		// Any response cached under this exact URI is removed before the request, as in the
		// bookmark and activity calls below.
		CoreApplication.getCacheHelper().remove(uri);
		getAsyncResponse(staticHandler, uri);
	}

	public void addBookmark(String location, String mvnUserid, final BaseSlidingMenuFragmentActivity.StaticHandler staticHandler) throws Exception {
		Map<String, String> queryParams = new HashMap<String, String>();
		// Unlike locationDetails, user is put without a null check.
		queryParams.put("user", mvnUserid);
		queryParams.put("location", location);
		// Build uri for bookmarks
		String uri = buildUri("mobileapi/addBookmark", queryParams);
		CoreApplication.getCacheHelper().remove(uri);
		getAsyncResponse(staticHandler, uri);
	}
	
		public void removeBookmark(String location, String mvnUserid, final BaseSlidingMenuFragmentActivity.StaticHandler staticHandler) throws Exception {
		Map<String, String> queryParams = new HashMap<String, String>();
		queryParams.put("user", mvnUserid);
		queryParams.put("location", location);
		// Build uri for bookmarks
		String uri = buildUri("mobileapi/removeBookmark", queryParams);
		CoreApplication.getCacheHelper().remove(uri);
		getAsyncResponse(staticHandler, uri);
	}
	
	public void suggestWhat(String next, final BovpApplication.StaticHandler handler) throws Exception {
    	Map<String, String> queryParams = new HashMap<String, String>();
		queryParams.put("type", "text");
		queryParams.put("sort", "alpha");
		// k carries the text typed so far; suggestWhere differs only in its path.
		queryParams.put("k", next);
		String uri = buildUri("mobileapi/suggestWhat", queryParams);
		getAsyncResponse(handler, uri);
	}
	
	public void suggestWhere(String next, final BovpApplication.StaticHandler handler) throws Exception {
    	Map<String, String> queryParams = new HashMap<String, String>();
		queryParams.put("type", "text");
		queryParams.put("sort", "alpha");
		queryParams.put("k", next);
		String uri = buildUri("mobileapi/suggestWhere", queryParams);
		getAsyncResponse(handler, uri);
	}
	
	public void activity(String mvnUserid, int page, int limit, final BovpApplication.StaticHandler handler) throws Exception {
		Map<String, String> queryParams = new HashMap<String, String>();
		// Only an empty id leaves out the user parameter; a null id is still put into the map.
		if(!"".equals(mvnUserid)) {
			queryParams.put("user", mvnUserid);
		}
		queryParams.put("page",String.valueOf(page));
		queryParams.put("limit",String.valueOf(limit));
		String uri = buildUri("mobileapi/activities", queryParams);
		CoreApplication.getCacheHelper().remove(uri);
		getAsyncResponse(handler, uri);
	}
	
	/**
	 * Same as the overload above, plus bookmarks=1 and the caller's sort value.
	 */
	public void activity(String mvnUserid, int page, int limit, String sort,final BovpApplication.StaticHandler handler) throws Exception {
		Map<String, String> queryParams = new HashMap<String, String>();
		if(!"".equals(mvnUserid)) {
			queryParams.put("user", mvnUserid);
		}
		queryParams.put("page",String.valueOf(page));
		queryParams.put("limit",String.valueOf(limit));
		queryParams.put("bookmarks","1");
		queryParams.put("sort",sort);
		String uri = buildUri("mobileapi/activities", queryParams);
		CoreApplication.getCacheHelper().remove(uri);
		getAsyncResponse(handler, uri);
	}
	
	
	public void markets(BovpApplication.StaticHandler staticHandler) throws Exception {		
		// Sends only the context parameters that buildUri(path) adds.
		String uri = buildUri("mobileapi/markets");
		getAsyncResponse(staticHandler, uri);
	}

}
