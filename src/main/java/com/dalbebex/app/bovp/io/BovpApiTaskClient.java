/*
 * Task client whose preparation calls build a request URL into mUrl and evict any cached response
 * for it; running the task then fetches that URL through the parent's doInBackground. One of
 * locationDetails, addBookmark or removeBookmark must be called before the task runs, since
 * doInBackground ignores its arguments.
 */
package com.dalbebex.app.bovp.io;

import android.location.Location;
import android.net.Uri;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.models.ServerResponse;
import com.dalbebex.util.ApiTaskClient;

import java.util.HashMap;
import java.util.Map;

public class BovpApiTaskClient extends ApiTaskClient {
	/**
	 * Set by the most recent preparation call; null until one runs.
	 */
	private String mUrl;
    private String mCityCode;
	private Location mLocation;
	private String mWhere;

	public BovpApiTaskClient(String baseDomain) {
		super(baseDomain);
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
		queryParams.put("citycode", mCityCode);
		if (mWhere != null && mWhere.trim().length() > 0) {
			queryParams.put("where", mWhere);
		}

		try {
			uri = addParamsToUri(uri, queryParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uri;
	}
    

	public void locationDetails(String location, String mvnUserid) throws Exception {
		Map<String, String> queryParams = new HashMap<String, String>();
		queryParams.put("location", location);
		if(mvnUserid!=null) {
			queryParams.put("user", mvnUserid);
		}
		mUrl = buildUri("mobileapi/locationDetails", queryParams);
		// Removes any response cached under this URL before the task runs.
		CoreApplication.getCacheHelper().remove(mUrl);
	}

	public void addBookmark(String location, String mvnUserid) throws Exception {
		Map<String, String> queryParams = new HashMap<String, String>();
		// user is put without a null check, unlike locationDetails.
		queryParams.put("user", mvnUserid);
		queryParams.put("location", location);
		// Build uri for bookmarks
		mUrl = buildUri("mobileapi/addBookmark", queryParams);
		CoreApplication.getCacheHelper().remove(mUrl);
	}
	
		public void removeBookmark(String location, String mvnUserid) throws Exception {
		Map<String, String> queryParams = new HashMap<String, String>();
		queryParams.put("user", mvnUserid);
		queryParams.put("location", location);
		// Build uri for bookmarks
		mUrl = buildUri("mobileapi/removeBookmark", queryParams);
		CoreApplication.getCacheHelper().remove(mUrl);
	}
    
	// Ignores the passed urls and always loads the url prepared by the calls above
	@Override
	protected ServerResponse doInBackground(String... url) {
		// With no preparation call first, mUrl is still null and that null is what the parent
		// receives.
		return super.doInBackground(mUrl);
	}
}
