/*
 * Holds one place review: a numeric rating, the review text as plain text, and the reviewer's name
 * and avatar. It is built either from a review JSON object, which nests the review under
 * PlacesReview and the author under User, or from a Parcel written by writeToParcel.
 */
package com.dalbebex.app.bovp.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Reviews implements Parcelable, Serializable {
	private static final long serialVersionUID = 42L;
	
	private static final String INDEX_PLACE = "PlacesReview";
	private static final String INDEX_USER = "User";
	private static final String KEY_THUMB = "avatar_asset";
	private static final String KEY_REVIEW = "Review";
	private static final String KEY_RATING = "Rating";
	private static final String KEY_USERNAME = "username";
	
	public static final Parcelable.Creator<Reviews> CREATOR = new Parcelable.Creator<Reviews>() {
		@Override
		public Reviews createFromParcel(Parcel in) {
			return new Reviews(in);
		}
		
		@Override
		public Reviews[] newArray(int size) {
			return new Reviews[size];
		}
	};
	
	private final int mRating;
	private final String mReview;
	private final String mUsername;
	private final String mThumb;
	
	public Reviews() {
		this.mRating = 0;
		this.mReview = "";
		this.mUsername = "";
		this.mThumb = "";
	}
	
	/**
	 * Reads rating first, then review, username and thumb, matching the order in writeToParcel.
	 */
	public Reviews(Parcel in) {
		this.mRating = in.readInt();
		this.mReview = in.readString();
		this.mUsername = in.readString();
		this.mThumb = in.readString();
	}
	
	public int getRating() {
		return mRating;
	}
	
	public String getReview() {
		return mReview;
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
		dest.writeInt(mRating);
		dest.writeString(mReview);
		dest.writeString(mUsername);
		dest.writeString(mThumb);
	}
	
	public Reviews(JSONObject review) throws JSONException {
		// The rating arrives as text and is parsed, so "4" gives 4. A value that is not numeric
		// throws NumberFormatException.
		this.mRating = Integer.valueOf(review.getJSONObject(INDEX_PLACE).getString(KEY_RATING));
		// A missing review becomes an empty string through optString. The text is then
		// HTML-decoded twice, which turns escaped markup into plain text.
		this.mReview = Html.fromHtml(Html.fromHtml(review.getJSONObject(INDEX_PLACE).optString(KEY_REVIEW)).toString()).toString();
		// org.json returns the text "null" for a JSON null, so a null username is shown as
		// "Anonymous".
		this.mUsername = !"null".equals(review.getJSONObject(INDEX_USER).getString(KEY_USERNAME)) ? review.getJSONObject(INDEX_USER).getString(KEY_USERNAME) : "Anonymous";
		// Applies the same null check as the username, but falls back to an empty string.
		this.mThumb = !"null".equals(review.getJSONObject(INDEX_USER).getString(KEY_THUMB)) ? review.getJSONObject(INDEX_USER).getString(KEY_THUMB) : "";
	}
}
