/*
 * Task client for bookmark requests that, once a response arrives, reads the first entry of its
 * searchResults section and cancels the task when that read throws, e.g. for an empty array.
 */
package com.dalbebex.app.bovp.io;

import android.util.Log;

import com.dalbebex.models.ServerDataSection;
import com.dalbebex.models.ServerResponse;

import org.json.JSONArray;
import org.json.JSONException;

public class BookmarksClient extends BovpApiTaskClient {
	public static final String LOGTAG = "BookmarksClient";
	public BookmarksClient(String url) {
		super(url);
	}

	@Override
	public void onPostExecute(ServerResponse result) {
		if(result!=null) {
			ServerDataSection section = result.getSection("searchResults");
			if(section!=null) {
				JSONArray data = section.getData();
				try {
					data.getJSONObject(0);
				} catch (JSONException e) {
					this.cancel(true);
					Log.v(LOGTAG,"caught JSONException:"+e.toString());
					e.printStackTrace();
				}
			}
		}
	}

}
