/*
 * Holds a user's id, name, profile picture and creation date as four strings and moves them
 * between JSON and Android Parcels. The JSON constructor and toJSONObject share the key constants,
 * so a user written by toJSONObject reads back with the same values. The Parcel constructor and
 * writeToParcel form the other pair, and both touch the fields in one fixed order. No setters
 * exist, so the fields keep the values set at construction.
 */
package com.dalbebex.myvoicenation.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model user profile and account details. Implements {@link Parcelable} for easy use in intents
 * and similar.
 *
 */
public class MvnUser implements Parcelable {
	public static final String LOGTAG = "MvnUser";
	/**
	 * These keys are used for both reading and writing JSON. Renaming one breaks loading of JSON
	 * written with the old name.
	 */
	public static final String MVN_USER_KEY_ID = "userid";
	public static final String MVN_USER_KEY_USERNAME = "username";
	public static final String MVN_USER_KEY_PROFILE_PICTURE = "profile-picture";
	public static final String MVN_USER_KEY_CREATION_DATE = "creation-date";

	private String mUserId;
	private String mUserName;
	private String mProfilePicture;
	private String mCreationDate;

	/**
	 * Fields start as empty strings rather than null, so toJSONObject always emits all four keys
	 * for a default user.
	 */
	public MvnUser() {
		this("", "", "", "");
	}

	public MvnUser(String userId, String userName, String profilePicture,
			String creationDate) {
		mUserId = userId;
		mUserName = userName;
		mProfilePicture = profilePicture;
		mCreationDate = creationDate;
	}

	public MvnUser(JSONObject json) {
		try {
			// Fields are read in order, and getString throws on a missing key. Reading stops at
			// that key, that field and those after it stay null, and the error is only printed. A
			// numeric value such as 42 comes back as the string "42".
			mUserId = json.getString(MVN_USER_KEY_ID);
			mUserName = json.getString(MVN_USER_KEY_USERNAME);
			mProfilePicture = json.getString(MVN_USER_KEY_PROFILE_PICTURE);
			mCreationDate = json.getString(MVN_USER_KEY_CREATION_DATE);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

    /**
     * Retrieves the user id of this MvnUser object.
     * @return The user id for this user.
     */
	public String getUserId() {
		return mUserId;
	}

    /**
     * Retrieves the user name for this MvnUser object.
     * @return The user name for this user.
     */
	public String getUserName() {
		return mUserName;
	}

    /**
     * Retrieves the profile picture for this MvnUser object.
     * @return The profile picture for this user.
     */
	public String getProfilePicture() {
		return mProfilePicture;
	}

    /**
     * Retrieves the creation date for this MvnUser object.
     * @return The creation date of this user.
     */
	public String getCreationDate() {
		return mCreationDate;
	}

    /**
     *
     * Converts this MvnUser to a JSONObject.
     * @return The user object as a JSON-notation.
     * @throws JSONException
     */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject jsonUser = new JSONObject();
		// A null field, as a partial JSON read can leave, drops its key, since JSONObject.put with
		// a null value removes the mapping.
		jsonUser.put(MVN_USER_KEY_ID, mUserId);
		jsonUser.put(MVN_USER_KEY_USERNAME, mUserName);
		jsonUser.put(MVN_USER_KEY_PROFILE_PICTURE, mProfilePicture);
		jsonUser.put(MVN_USER_KEY_CREATION_DATE, mCreationDate);
		return jsonUser;
	}

	///
	/// Parcelable magic
	///
	/** This {@link Parcel} parcelling stuff makes this class suitable for use in Intents. */
	public static final Parcelable.Creator<MvnUser> CREATOR = new Creator<MvnUser>() {
		@Override
		public MvnUser[] newArray(int size) {
			return new MvnUser[size];
		}

		@Override
		public MvnUser createFromParcel(Parcel in) {
			return new MvnUser(in);
		}
	};

    /**
     * Creates a new MvnUser from a Parcel.
     * @param parcel The parcel to use.
     */
	public MvnUser(Parcel parcel) {
		// Read order must match writeToParcel: id, name, picture, date. All four are strings, so a
		// mismatch would swap values without any error.
		mUserId = parcel.readString();
		mUserName = parcel.readString();
		mProfilePicture = parcel.readString();
		mCreationDate = parcel.readString();
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Same order as read in MvnUser(Parcel)
		parcel.writeString(mUserId);
		parcel.writeString(mUserName);
		parcel.writeString(mProfilePicture);
		parcel.writeString(mCreationDate);
	}
}
