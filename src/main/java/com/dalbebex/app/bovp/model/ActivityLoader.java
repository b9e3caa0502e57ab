/*
 * Loads user activity entries from the server. activity() builds the request URL from user, page,
 * limit and an optional sort. loadInBackground then reads the activities section of the response
 * and appends the parsed entries to a list kept in this loader, so it must run after activity()
 * has set the URL.
 */
package com.dalbebex.app.bovp.model;

import android.content.Context;
import android.util.Log;

import com.dalbebex.app.bovp.io.BovpApiLoaderClient;
import com.dalbebex.core.CoreApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class ActivityLoader extends BovpApiLoaderClient<List<Activity>>
{
	private static String LOGTAG = "ActivityLoader";

	public ActivityLoader(Context context)
	{
		super(context);
		setupActivityLoader();
	}

	@Override
	public List<Activity> loadInBackground()
	{
		Log.e(LOGTAG, "loadInBackground() called:");
		JSONArray json = getServerResponse().getSection("activities").getData();
		// Appends rather than replaces, so successive loads accumulate in the same list, which is
		// itself returned.
		mActivity.addAll(Activity.getActivity(json));

		return mActivity;
	}

	public void activity(String mvnUserid, int page, int count, String sortMethod) throws Exception
	{
		Log.e(LOGTAG, "activity():");
		Map<String, String> params = new HashMap<String, String>();

		//-- Adding user
		if(!"".equals(mvnUserid))
		{
			// Reached for any id except the exact empty string.
			params.put("user", mvnUserid);
		}

		//-- Adding page
		params.put("page", String.valueOf(page));

		//-- Adding limit
		params.put("limit", String.valueOf(count));

		//-- Set Bookmark
		if (sortMethod != null)
		{
			// Any non-null sort also sets the bookmarks flag to 1.
			params.put("bookmarks", "1");
			params.put("sort", sortMethod);
		}

		mUrl = buildUri("mobileapi/activities", params);
		// Drops any cache entry stored for this URL before the load runs.
		CoreApplication.getCacheHelper().remove(mUrl);
	}

	protected List<Activity> mActivity = new ArrayList<Activity>();
}
