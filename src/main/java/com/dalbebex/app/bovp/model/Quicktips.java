/*
 * Holds one short user tip with its author's username and avatar. It is built from a tip JSON
 * object or from a Parcel, and it is carried between components as a Parcel or by Java
 * serialization.
 */
package com.dalbebex.app.bovp.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Quicktips implements Parcelable, Serializable {
	private static final long serialVersionUID = 42L;
	
	private static final String INDEX_USER = "user";
	private static final String KEY_THUMB = "avatar_asset";
	private static final String KEY_TIP = "tip";
	private static final String KEY_USERNAME = "username";
	
	public static final Parcelable.Creator<Quicktips> CREATOR = new Parcelable.Creator<Quicktips>() {
		@Override
		public Quicktips createFromParcel(Parcel in) {
			return new Quicktips(in);
		}
		
		@Override
		public Quicktips[] newArray(int size) {
			return new Quicktips[size];
		}
	};
	
	private final String mTip;
	private final String mUsername;
	private final String mThumb;
	
	public Quicktips() {
		mTip = "";
		mUsername = "";
		mThumb = "";
	}
	
	/**
	 * Reads tip, username and thumb in the same order writeToParcel writes them, so the two must
	 * change together.
	 */
	public Quicktips(Parcel in) {
		mTip = in.readString();
		mUsername = in.readString();
		mThumb = in.readString();
	}
	
	public String getTip() {
		return mTip;
	}
	
	public String getUsername() {
		return mUsername;
	}
	
	public String getThumb() {
		return mThumb;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mTip);
		dest.writeString(mUsername);
		dest.writeString(mThumb);
	}
	
	public Quicktips(JSONObject tips) throws JSONException {
		// Decoded twice because the tip arrives with escaped markup. The first pass turns entities
		// into tags or characters, and the second strips them to plain text, e.g. "&amp;amp;"
		// becomes "&amp;", then "&".
		mTip = Html.fromHtml(Html.fromHtml(tips.getString(KEY_TIP)).toString()).toString();
		// Username and avatar sit in a nested user object. If that object or either key is
		// missing, a JSONException stops construction.
		mUsername = tips.getJSONObject(INDEX_USER).getString(KEY_USERNAME);
		mThumb = tips.getJSONObject(INDEX_USER).getString(KEY_THUMB);
	}
}
