/*
 * Holds one award entry for a place: its name, year, thumbnail, description, share link and a
 * winner flag. An instance comes from a JSON award object, from a Parcel written by writeToParcel,
 * or empty from the no-argument constructor, and all fields are final and set once.
 */
package com.dalbebex.app.bovp.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BestOfAward implements Parcelable, Serializable {
	public static final String LOGTAG = "BestOfAward";
	
	private static final long serialVersionUID = 42L;
	
	public static final String KEY_AWARD_NAME = "award";
	public static final String KEY_YEAR = "award_year";
	public static final String KEY_SHARE_LINK = "shareLink";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_THUMB = "photoURL_thumb";
	public static final String KEY_MEDIUM = "bestofvp";
	public static final String KEY_THUMB_MOBILE = "photoURL_mobile";
	public static final String KEY_CONTEST_RANK = "contest_rank";
	
	public static final Parcelable.Creator<BestOfAward> CREATOR = new Parcelable.Creator<BestOfAward>() {
		@Override
		public BestOfAward createFromParcel(Parcel in) {
			return new BestOfAward(in);
		}
		
		@Override
		public BestOfAward[] newArray(int size) {
			return new BestOfAward[size];
		}
	};
	
	private final String mName;
	private final int mYear;
	private final String mThumb;
	private final String mDescription;
	private final boolean mIsWinner;
	private final String mShareLink;
	
	public BestOfAward() {
		mName = "";
		mYear = 0;
		mThumb = "";
		mDescription = "";
		mIsWinner = false;
		mShareLink = "";
	}
	
	/**
	 * Reads fields in the same order writeToParcel writes them. Changing one order without the
	 * other shifts every later field.
	 */
	public BestOfAward(Parcel in) {
		mName = in.readString();
		mYear = in.readInt();
		mThumb = in.readString();
		mDescription = in.readString();
		mIsWinner = in.readByte() == 1;
		mShareLink = in.readString();
	}
	
	public String getName() {
		return mName;
	}
	
	public int getYear() {
		return mYear;
	}
	
	public String getThumb() {
		return mThumb;
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	public boolean isWinner() {
		return mIsWinner;
	}
	
	public String getShareLink() {
		return mShareLink;
	}
	
	public BestOfAward(JSONObject award) throws JSONException {
		this.mName = award.getString(KEY_AWARD_NAME);
		// The year is read as text and then parsed, so "2011" gives 2011. Text that is not an
		// integer throws NumberFormatException, not JSONException.
		this.mYear = Integer.valueOf(award.getString(KEY_YEAR));
		// The mobile thumbnail is preferred. When it is absent or empty the plain thumbnail is
		// used instead.
		String thumb = award.optString(KEY_THUMB_MOBILE);
        if (thumb == null || thumb.isEmpty()) {
            this.mThumb = award.optString(KEY_THUMB);
        } else {
            this.mThumb = thumb;
        }
		this.mDescription = award.getString(KEY_DESCRIPTION);
		// optInt gives 0 when the rank is missing or not a number. So ranks 0 and 1 count as a
		// win, and rank 2 or higher does not.
		this.mIsWinner = award.optInt(BestOfAward.KEY_CONTEST_RANK) > 1 ? false : true;
		this.mShareLink = award.getString(KEY_SHARE_LINK);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mName);
		dest.writeInt(mYear);
		dest.writeString(mThumb);
		dest.writeString(mDescription);
		// Stored as a byte, 1 for a winner and 0 otherwise, which the Parcel constructor reads
		// back with an == 1 test.
		dest.writeByte((byte) (mIsWinner ? 1 : 0));
		dest.writeString(mShareLink);
	}
}
