/*
 * Models one award listing for a place: award name and thumbnail, place name, price, type,
 * cuisine, rating, distance, winner and runner-up text, and coordinates. It is built from a flat
 * string map, from a parcel, or from a server JSON object whose list values are joined into
 * display strings. One getBestOf turns a JSON array into a list, and another makes numbered sample
 * entries for a page. Parcel writing and reading share one fixed field order.
 */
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

public class BestOf implements Parcelable
{
	public static final String LOGTAG = "BestOf";
	
	public static final String KEY_AWARD_NAME = "award";
	public static final String KEY_AWARD_THUMB_MOBILE = "photoURL_mobile";
	public static final String KEY_AWARD_THUMB = "photoURL_thumb";
	public static final String KEY_AWARD_WINNER_YEAR = "award_year";
	public static final String KEY_AWARD_RUNNER_UP_YEAR = "";
	public static final String KEY_LOCATION_NAME = "place";
	public static final String KEY_LOCATION_PRICE = "price";
	public static final String KEY_LOCATION_TYPE = "locationtype";
	public static final String KEY_LOCATION_CUISINE = "cuisine";
	public static final String KEY_LOCATION_FEATURED = "featured";
	public static final String KEY_LOCATION_RATING = "ratingaverage";
	public static final String KEY_LOCATION_DISTANCE = "distance";
	public static final String KEY_LOCATION_DISTANCE_MILES = "miles";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";
	
	protected String mAwardName;
	protected String mAwardThumb;
	protected String mLocationName;
	protected String mLocationPrice;
	protected String mLocationType;
	protected String mLocationCuisine;
	protected boolean mLocationFeatured;
	protected double mLocationRating;
	protected String mLocationDistance;
	protected String mWinner;
	protected String mRunnerUp;
    private String mLatitude;
    private String mLongitude;

    /**
     * Builds from a map. The award thumbnail prefers the mobile version but
     * uses the regular version if it is null or empty.
     */
    public BestOf(Map<String, String> data)
    {
    	mAwardName = data.get(KEY_AWARD_NAME);
    	
    	String awardThumbMobile = data.get(KEY_AWARD_THUMB_MOBILE);
    	if(awardThumbMobile != null && !awardThumbMobile.isEmpty())
    	    mAwardThumb = awardThumbMobile;
    	else
    	    mAwardThumb = data.get(KEY_AWARD_THUMB);
    	
    	mLocationName = data.get(KEY_LOCATION_NAME);
    	mLocationPrice = data.get(KEY_LOCATION_PRICE);
    	mLocationType = data.get(KEY_LOCATION_TYPE);
    	mLocationCuisine = data.get(KEY_LOCATION_CUISINE);
    	// Only the exact string true sets the flag; a missing key or any other text gives false.
    	if("true".equals(data.get(KEY_LOCATION_FEATURED)))
    		mLocationFeatured = true;
    	else
    		mLocationFeatured = false;
    	// The rating must be present and numeric: Double.valueOf throws on null or non-numeric
    	// text.
    	mLocationRating = Double.valueOf(data.get(KEY_LOCATION_RATING));
    	mLocationDistance = data.get(KEY_LOCATION_DISTANCE);
		mWinner = data.get(KEY_AWARD_WINNER_YEAR);
		mRunnerUp = data.get(KEY_AWARD_RUNNER_UP_YEAR);
        mLatitude = data.get(KEY_LATITUDE);
        mLongitude = data.get(KEY_LONGITUDE);
    }

    public BestOf(Parcel in)
    {
    	// Reads fields in the order writeToParcel writes them, with featured read back as true
    	// only for the int 1.
    	mAwardName = in.readString();
    	mAwardThumb = in.readString();
    	mLocationName = in.readString();
    	mLocationPrice = in.readString();
    	mLocationType = in.readString();
    	mLocationCuisine = in.readString();
    	mLocationFeatured = in.readInt() == 1;
    	mLocationRating = in.readDouble();
    	mLocationDistance = in.readString();
    	mWinner = in.readString();
    	mRunnerUp = in.readString();
        mLatitude = in.readString();
        mLongitude = in.readString();
    }

    public BestOf(JSONObject data) throws JSONException
    {
    	// getString throws JSONException when a key is absent, and getBestOf catches that to skip
    	// the entry.
    	mAwardName = data.getString(KEY_AWARD_NAME);
    	
    	// An empty mobile thumbnail falls back to the regular thumbnail.
    	String awardThumbMobile = data.getString(KEY_AWARD_THUMB_MOBILE);
    	if(awardThumbMobile != null && !awardThumbMobile.isEmpty())
    		mAwardThumb = awardThumbMobile;
    	else
    		mAwardThumb = data.getString(KEY_AWARD_THUMB);
    	
    	mLocationName = data.getString(KEY_LOCATION_NAME);

    	// Array values are joined with a comma and a space, then stripped of quotes, so ["$","$$"]
    	// becomes "$, $$".
    	mLocationPrice = data.getJSONArray(KEY_LOCATION_PRICE).join(", ").replace("\"", "");
    	mLocationType = data.getJSONArray(KEY_LOCATION_TYPE).join(", ").replace("\"", "");
    	mLocationCuisine = data.getJSONArray(KEY_LOCATION_CUISINE).join(", ").replace("\"", "");

    	// Entries built from JSON are never marked featured.
    	mLocationFeatured = false;
    	mLocationRating = data.getDouble(KEY_LOCATION_RATING);
    	JSONObject distance = data.getJSONObject("distance");
    	// Miles are rounded to two decimal places in the default locale and given a mi suffix, so
    	// 3.456 becomes "3.46 mi".
    	mLocationDistance = String.format("%.2f", 
    			distance.getDouble(KEY_LOCATION_DISTANCE_MILES)) + " mi";
		// The winner text is the award year followed by " Winner"; the runner-up is always the
		// fixed label.
		mWinner = data.getString(KEY_AWARD_WINNER_YEAR) + " Winner";
		mRunnerUp = "Runner Up";
        mLatitude = data.getString(KEY_LATITUDE);
        mLongitude = data.getString(KEY_LONGITUDE);
    }

    public static List<BestOf> getBestOf(JSONArray data)
    {
    	// A bad entry is logged and skipped, so the list can be shorter than the array; an empty
    	// array gives an empty list.
    	List<BestOf> bestof = new ArrayList<BestOf>();
    	final int jsonLength = data.length();
    	
    	for(int i = 0; i < jsonLength; i++)
    	{
    		try 
    		{
				bestof.add(new BestOf(data.getJSONObject(i)));
			}
    		catch (JSONException e)
    		{
    			CoreApplication.getVvmLogger().e(VvmLogger.VvmLogType.APPLICATION,
    					LOGTAG, "Error building BestOf List from JSON Array");
				e.printStackTrace();
			}
    	}

    	return bestof;
    }
    
    public static List<BestOf> getBestOf(int page)
    {
    	// Makes twenty sample entries numbered from (page - 1) * 20 + 1 to page * 20, so page 3
    	// gives entries 41 to 60.
    	int startVal = (page - 1) * 20 + 1;
    	int endVal = page * 20;		

    	List<BestOf> bestOf = new ArrayList<BestOf>();
    	
    	Map<String, String> data = new HashMap<String, String>();
    	// One map is refilled and then cleared for each entry; the constructor copies the strings
    	// into fields, so clearing does not change entries already built.
    	for(int i = startVal; i <= endVal; i++)
    	{
        	data.put(KEY_AWARD_NAME, "Award #" + i);
        	data.put(KEY_LOCATION_NAME, "Name #" + i);
        	data.put(KEY_LOCATION_PRICE, "$$ #" + i);
        	data.put(KEY_LOCATION_TYPE, "Category #" + i);
        	data.put(KEY_AWARD_WINNER_YEAR, "Winner #" + i);
        	data.put(KEY_AWARD_RUNNER_UP_YEAR, "Runnerup #" + i);
        	// This text never equals "true", so every sample entry is unfeatured. The thumbnail,
        	// cuisine and coordinate keys are never set and stay null.
        	data.put(KEY_LOCATION_FEATURED, "Featured #" + i);
        	data.put(KEY_LOCATION_RATING, "3.5");
        	data.put(KEY_LOCATION_DISTANCE, "99 mi");
    		bestOf.add(new BestOf(data));
    		data.clear();
	    }
    	
    	return bestOf;
    }
    
    public String getAward()
    {
        return this.mAwardName;
    }

    public String getAwardThumb()
    {
        return this.mAwardThumb;
    }
    
    public String getLocationName()
    {
        return this.mLocationName;
    }
    
    public String getLocationPrice()
    {
        return this.mLocationPrice;
    }
    
    public String getLocationType()
    {
        return this.mLocationType;
    }
    
    public String getLocationCuisine()
    {
        return this.mLocationCuisine;
    }

    public String getLatitude()
    {
        return this.mLatitude;
    }

    public String getLongitude()
    {
        return this.mLongitude;
    }

    public boolean isFeatured()
    {
        return this.mLocationFeatured;
    }
    
    public double getLocationRating()
    {
        return this.mLocationRating;
    }
    
    public String getLocationDistance()
    {
        return this.mLocationDistance;
    }

    public String getAwardWinner()
    {
    	return this.mWinner;
	}
	
	public String getAwardRunnerUp()
	{
		return this.mRunnerUp;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(mAwardName);
		out.writeString(mAwardThumb);
		out.writeString(mLocationName);
		out.writeString(mLocationPrice);
		out.writeString(mLocationType);
		out.writeString(mLocationCuisine);
		// The boolean is stored as the int 1 or 0 because it is written with writeInt.
		out.writeInt(mLocationFeatured ? 1 : 0);
		out.writeDouble(mLocationRating);
		out.writeString(mLocationDistance);
		out.writeString(mWinner);
		out.writeString(mRunnerUp);
        out.writeString(mLatitude);
        out.writeString(mLongitude);
	}

	/**
	 * Lets the platform rebuild entries from parcels through the Parcel constructor.
	 */
	public static final Parcelable.Creator<BestOf> CREATOR = new Parcelable.Creator<BestOf>() 
	{
		public BestOf createFromParcel(Parcel in) 
		{
			return new BestOf(in);
		}

		public BestOf[] newArray(int size)
		{
			return new BestOf[size];
		}
	};
}
