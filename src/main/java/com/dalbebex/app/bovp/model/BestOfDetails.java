/*
 * Holds the details of one awarded establishment, all as strings except the featured flag, so they
 * can be shown and passed between Android components as a Parcel. It can be filled from a flat
 * string map, from a Parcel, or from a location JSON object. The JSON path leaves award and year
 * empty, joins the price, location type and cuisine arrays into comma-separated text, and never
 * marks an entry featured. getBestOfDetails builds a fixed instance through the map path.
 */
package com.dalbebex.app.bovp.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BestOfDetails implements Parcelable {
	public static final String LOGTAG = "BestOfDetails";
	
	// Details JSON object keys
	public static final String KEY_AWARD = "award";
	public static final String KEY_AWARD_YEAR = "year";
	public static final String KEY_AWARD_THUMB = "img";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_NAME = "title";
	public static final String KEY_ADDRESS = "address";
	public static final String KEY_CITY = "city";
	public static final String KEY_STATE = "state";
	public static final String KEY_ZIP = "zip";
	public static final String KEY_LOCATION_TYPE = "locationtype";
	public static final String KEY_CUISINE = "cuisine";
	public static final String KEY_PRICE = "price";
	public static final String KEY_LATITUDE = "latitude";
	public static final String KEY_LONGITUDE = "longitude";
	public static final String KEY_SOURCE = "";
	public static final String KEY_SOURCE_LINK = "link";
	public static final String KEY_DISTANCE = "distance";
	public static final String KEY_DISTANCE_MILES = "miles";
	public static final String KEY_FEATURED = "featured";
	
	public static final Parcelable.Creator<BestOfDetails> CREATOR = new Parcelable.Creator<BestOfDetails>() {
		@Override
		public BestOfDetails createFromParcel(Parcel in) {
			return new BestOfDetails(in);
		}
		
		@Override
		public BestOfDetails[] newArray(int size) {
			return new BestOfDetails[size];
		}
	};
	
	// Category the location received the award.
	private String mAward;
	
	// Year the location received the award.
	private String mAwardYear;
	
	// Award logo.
	private String mLocationThumb;
	
	// Title Of location (Establishment)
	private String mName;
	
	// Establishment address.
	private String mAddress;
	
	// Establishment city location.
	private String mCity;
	
	// Establishment state location.
	private String mState;
	
	// Establishment zip code.
	private String mZip;
	
	// Establishment Latitude.
	private String mLatitude;
	
	// Establishment Longitude.
	private String mLongitude;
	
	// Award description. Why it got it.
	private String mDescription;
	
	// The media that voted favorites spot in the best of.
	private String mSource;
	
	// Link that directs to the source.
	private String mSourceLink;
	
	// Distance in miles away for the initial loaded location.
	private String mDistance;
	
	// Price range valued by dollar signs ($, $$, $$$) values of price field.
	private String mPrice;
	
	// Restaurant, Night Life, Shopping, etc.
	private String mLocationType;
	
	// Cuisine, Wine & Spirits, Clothing & Accessories, etc.
	private String mCuisine;
	
	// Featured status of the location.
	private Boolean mFeatured;
	
	/**
	 * Copies each value from the map by its key, and a missing key leaves that field null.
	 * Distance is read straight from the miles key because the map is flat. The featured flag is
	 * true only for the exact text "true", so "TRUE", "1" or a missing entry all give false.
	 */
	public BestOfDetails(Map<String, String> details) {
		this.mAward = details.get(KEY_AWARD);
		this.mAwardYear = details.get(KEY_AWARD_YEAR);
		this.mLocationThumb = details.get(KEY_AWARD_THUMB);
		this.mName = details.get(KEY_NAME);
		this.mAddress = details.get(KEY_ADDRESS);
		this.mCity = details.get(KEY_CITY);
		this.mState = details.get(KEY_STATE);
		this.mZip = details.get(KEY_ZIP);
		this.mDistance = details.get(KEY_DISTANCE_MILES);
		this.mLatitude = details.get(KEY_LATITUDE);
		this.mLongitude = details.get(KEY_LONGITUDE);
		this.mDescription = details.get(KEY_DESCRIPTION);
		this.mSource = details.get(KEY_SOURCE);
		this.mSourceLink = details.get(KEY_SOURCE_LINK);
		this.mPrice = details.get(KEY_PRICE);
		this.mLocationType = details.get(KEY_LOCATION_TYPE);
		this.mCuisine = details.get(KEY_CUISINE);
		this.mFeatured = "true".equals(details.get(KEY_FEATURED)) ? true : false;
	}
	
	/**
	 * Reads the seventeen strings and then the featured int in exactly the order writeToParcel
	 * writes them. Both methods must change together, or every later field is read from the wrong
	 * slot.
	 */
	public BestOfDetails(Parcel in) {
		this.mAward = in.readString();
		this.mAwardYear = in.readString();
		this.mLocationThumb = in.readString();
		this.mName = in.readString();
		this.mAddress = in.readString();
		this.mCity = in.readString();
		this.mState = in.readString();
		this.mZip = in.readString();
		this.mDistance = in.readString();
		this.mLatitude = in.readString();
		this.mLongitude = in.readString();
		this.mDescription = in.readString();
		this.mSource = in.readString();
		this.mSourceLink = in.readString();
		this.mPrice = in.readString();
		this.mLocationType = in.readString();
		this.mCuisine = in.readString();
		this.mFeatured = in.readInt() == 1 ? true : false;
	}
	
	/**
	 * Each getString, getJSONObject and getJSONArray call here throws JSONException when its key
	 * is absent, so a location missing any of these keys fails as a whole. Only the source uses an
	 * optional lookup.
	 */
	public BestOfDetails(JSONObject locDetails) throws JSONException {
		// Award and year are not read from this object, so they are set empty rather than left
		// null.
		mAward = "";
		mAwardYear = "";
		mLocationThumb = locDetails.getString(KEY_AWARD_THUMB);
		mName = locDetails.getString(KEY_NAME);
		mAddress = locDetails.getString(KEY_ADDRESS);
		mCity = locDetails.getString(KEY_CITY);
		mState = locDetails.getString(KEY_STATE);
		mZip = locDetails.getString(KEY_ZIP);
		
		// Distance is a nested object and only its miles value is kept, so {"miles": "1.2 mi"}
		// gives "1.2 mi".
		final JSONObject distance = locDetails.getJSONObject(KEY_DISTANCE);
		if (distance != null) {
			mDistance = distance.getString(KEY_DISTANCE_MILES);
		}
		
		// Coordinates come from a nested location object with capitalised keys, not from the
		// top-level latitude and longitude keys that the map constructor uses.
		mLatitude = locDetails.getJSONObject("location").getString("Latitude");
		mLongitude = locDetails.getJSONObject("location").getString("Longitude");
		mDescription = locDetails.getString(KEY_DESCRIPTION);
		// The feed carries no source, so KEY_SOURCE ("") is looked up optionally and gives "".
		mSource = locDetails.optString(KEY_SOURCE);
		mSourceLink = locDetails.getString(KEY_SOURCE_LINK);
		
		// The array items are joined with ", " and no trailing separator. ["$", "$$"] gives "$,
		// $$", a single item gives just that item, and an empty array gives an empty string.
		final JSONArray price = locDetails.getJSONArray(KEY_PRICE);
		final int priceSize = price.length();
		mPrice = "";
		
		for (int i = 0; i < priceSize; i++) {
			if (i > 0) {
				mPrice += ", ";
			}
			mPrice += price.getString(i);
		}
		
		// Joined the same way as price, so ["Restaurants", "Night Life"] gives "Restaurants, Night
		// Life".
		final JSONArray locationType = locDetails.getJSONArray(KEY_LOCATION_TYPE);
		final int locationTypeSize = locationType.length();
		mLocationType = "";
		
		for (int i = 0; i < locationTypeSize; i++) {
			if (i > 0) {
				mLocationType += ", ";
			}
			mLocationType += locationType.getString(i);
		}
		
		// Joined with ", " the same way as price and location type.
		final JSONArray cuisine = locDetails.getJSONArray(KEY_CUISINE);
		final int cuisineSize = cuisine.length();
		mCuisine = "";
		
		for (int i = 0; i < cuisineSize; i++) {
			if (i > 0) {
				mCuisine += ", ";
			}
			mCuisine += cuisine.getString(i);
		}
		
		// This constructor reads no featured key, so every location built from JSON is not
		// featured.
		mFeatured = false;
	}
	
	/**
	 * Builds one instance from fixed values through the map constructor, so it uses the same key
	 * lookups. Price and cuisine are given already joined, in the form the JSON constructor
	 * produces. The source is stored under the empty-string key that KEY_SOURCE names.
	 */
	public static BestOfDetails getBestOfDetails() {
		final Map<String, String> details = new HashMap<String, String>();
		details.put(KEY_AWARD, "Best BBQ Sauce");
		details.put(KEY_AWARD_YEAR, "2011");
		details.put(KEY_AWARD_THUMB, "http://media.desertweekly.example/4149746.39.jpg");
		details.put(KEY_NAME, "Dana's Smokehouse");
		details.put(KEY_ADDRESS, "100 Example Street");
		details.put(KEY_CITY, "Phoenix");
		details.put(KEY_STATE, "AZ");
		details.put(KEY_ZIP, "85016");
		details.put(KEY_DISTANCE_MILES, "1.2 mi");
		details.put(KEY_LATITUDE, "33.49484");
		details.put(KEY_LONGITUDE, "-112.04557");
		details.put(KEY_DESCRIPTION, "Dana Ruiz, owner of defunct downtown soul food fave Dana's, is back on the dining scene with a new place, and his"
				+ " food's just as delicious as ever. Now the emphasis is on barbecue - ribs, pulled pork, brisket, you name it -- smoked over over almond "
				+ "and hickory wood. But all the old standbys are here, too, from crunchy fried catfish to greens, yams, hush puppies, and more. And after "
				+ "3 p.m., Ruiz does up his famous fried chicken - definitely worth a try. The atmosphere's bare-bones, but so are the prices, so fill up"
				+ " on good grub that's shockingly easy on the wallet.");
		details.put(KEY_SOURCE, "Desert Weekly Gazette");
		details.put(KEY_SOURCE_LINK, "http://www.places.example/modern-burger-phoenix-2555768-l/");
		details.put(KEY_PRICE, "$, $$");
		details.put(KEY_LOCATION_TYPE, "Restaurants");
		details.put(KEY_CUISINE, "American, BBQ");
		details.put(KEY_FEATURED, "true");
		
		return new BestOfDetails(details);
	}
	
	public String getAward() {
		return mAward;
	}
	
	public String getAwardYear() {
		return mAwardYear;
	}
	
	public String getLocationThumb() {
		return mLocationThumb;
	}
	
	public String getName() {
		return mName;
	}
	
	public String getAddress() {
		return mAddress;
	}
	
	public String getCity() {
		return mCity;
	}
	
	public String getState() {
		return mState;
	}
	
	public String getZip() {
		return mZip;
	}
	
	public String getDistance() {
		return mDistance;
	}
	
	public String getLatitude() {
		return mLatitude;
	}
	
	public String getLongitude() {
		return mLongitude;
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	public String getSource() {
		return mSource;
	}
	
	public String getSourceLink() {
		return mSourceLink;
	}
	
	public String getPrice() {
		return mPrice;
	}
	
	public String getLocationType() {
		return mLocationType;
	}
	
	public String getCuisine() {
		return mCuisine;
	}
	
	/**
	 * Returns a boxed Boolean. Every constructor here sets it to true or false.
	 */
	public Boolean isFeatured() {
		return mFeatured;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mAward);
		dest.writeString(mAwardYear);
		dest.writeString(mLocationThumb);
		dest.writeString(mName);
		dest.writeString(mAddress);
		dest.writeString(mCity);
		dest.writeString(mState);
		dest.writeString(mZip);
		dest.writeString(mDistance);
		dest.writeString(mLatitude);
		dest.writeString(mLongitude);
		dest.writeString(mDescription);
		dest.writeString(mSource);
		dest.writeString(mSourceLink);
		dest.writeString(mPrice);
		dest.writeString(mLocationType);
		dest.writeString(mCuisine);
		// Unboxes the flag and stores 1 or 0, and the Parcel constructor turns 1 back into true.
		dest.writeInt(this.mFeatured ? 1 : 0);
	}
}
