/*
 * Models one user activity entry, such as what a user did at a place, with every value kept as a
 * string. It is built from a flat map, from a parcel, or from a nested JSON object with places,
 * events and users sections. getActivity turns a JSON array into a list of entries. Getters return
 * the raw strings or derive values from them: a parsed timestamp, a relative time text and miles
 * as a number. Parcel writing and reading use one fixed field order.
 */
package com.dalbebex.app.bovp.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.format.DateUtils;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.log.VvmLogger;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * User Activity model.
 */
public class Activity implements Parcelable, Serializable
{
	public static final String LOGTAG = "Activity";

	private static final long serialVersionUID = 5388757581035942403L;

	/**
	 * Top-level sections of the JSON form; the KEY_ constants below are read from inside these
	 * sections.
	 */
	public static final String INDEX_PLACES = "places";
	public static final String INDEX_EVENTS = "events";
	public static final String INDEX_AWARDS = "awards";
	public static final String INDEX_USERS = "users";

	public static final String KEY_LOCATION_NAME = "name";
	public static final String KEY_PLACES_OBJID = "id";
	public static final String KEY_ACTIVITY = "type";
	public static final String KEY_TIME = "date";
	public static final String KEY_USER = "first_name";
	public static final String KEY_DISTANCE = "distance";
	public static final String KEY_MILES = "miles";
	public static final String KEY_KILOMETERS = "kilometers";

    public Activity(Map<String, String> data)
    {
    	// A key absent from the map leaves its field null.
    	mLocationName = data.get(KEY_LOCATION_NAME);
		mActivity = data.get(KEY_ACTIVITY);
		mTime = data.get(KEY_TIME);
		mUser = data.get(KEY_USER);
		mLocationId = data.get(KEY_PLACES_OBJID);
		mMiles = data.get(KEY_MILES);
		mKilometers = data.get(KEY_KILOMETERS);
    }

    public Activity(Parcel in)
    {
        // Reads fields in exactly the order writeToParcel writes them; changing one order without
        // the other mixes up the fields.
        mLocationName = in.readString();
		mActivity = in.readString();
		mTime = in.readString();
		mUser = in.readString();
		mLocationId = in.readString();
		mMiles = in.readString();
		mKilometers = in.readString();
    }

    public Activity(JSONObject data) throws JSONException
    {
    	// Decodes HTML twice, so doubly escaped names come out plain. For example, "&amp;amp;"
    	// becomes "&amp;" and then "&".
    	mLocationName = Html.fromHtml(Html.fromHtml(
    					data.getJSONObject(INDEX_PLACES).getString(KEY_LOCATION_NAME))
    					.toString()).toString();
    	// Type and date come from the events section, the first name from users, and the id and
    	// both distances from places.
    	mActivity = data.getJSONObject(INDEX_EVENTS).getString(KEY_ACTIVITY);
    	mTime = data.getJSONObject(INDEX_EVENTS).getString(KEY_TIME);
    	mUser = data.getJSONObject(INDEX_USERS).getString(KEY_USER);
    	mLocationId = data.getJSONObject(INDEX_PLACES).getString(KEY_PLACES_OBJID);
    	// Distance is a nested object under places that holds the miles and kilometres values.
    	mMiles = data.getJSONObject(INDEX_PLACES).getJSONObject(KEY_DISTANCE)
    			.getString(KEY_MILES);
    	mKilometers = data.getJSONObject(INDEX_PLACES).getJSONObject(KEY_DISTANCE)
    			.getString(KEY_KILOMETERS);
    }

    public static List<Activity> getActivity(JSONArray data)
    {
     	// A bad entry is logged and skipped, so the list can be shorter than the array; an empty
     	// array gives an empty list.
     	List<Activity> activity = new ArrayList<Activity>();
     	final int jsonLength = data.length();

     	for(int i = 0; i < jsonLength; i++)
     	{
     		try
     		{
     			activity.add(new Activity(data.getJSONObject(i)));
     		}
     		catch(JSONException e)
     		{
     			CoreApplication.getVvmLogger().e(VvmLogger.VvmLogType.APPLICATION,
     					LOGTAG, "Error building Activity List from JSON Array");
     			e.printStackTrace();
     		}
     	}
     	return activity;
    }

    public String getLocationName()
    {
    	return mLocationName;
    }

    public String getActivity()
    {
    	return mActivity;
    }

    public long getRawTime()
    {
    	// Parses the stored time as yyyy-MM-dd HH:mm:ss in the device's default time zone and
    	// returns epoch milliseconds; text that will not parse leaves the result at 0.
    	SimpleDateFormat mdTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        long timestamp = 0L;
        try
        {
            timestamp = mdTimeFormat.parse(mTime).getTime();
        }
        catch(ParseException e)
        {
        }
        return timestamp;
    }

    public String getTime()
    {
    	// Produces text relative to now with minutes as the smallest unit, such as "5 minutes
    	// ago", or null when the stored time fails to parse.
    	SimpleDateFormat mdTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String s = null;

        try
        {
            Date mdtime = mdTimeFormat.parse(mTime);

            Calendar c = Calendar.getInstance();
            long now = c.getTime().getTime();

            s = DateUtils.getRelativeTimeSpanString(mdtime.getTime(),now,DateUtils.MINUTE_IN_MILLIS).toString();
            // Only this exact string is swapped for "just now"; any other wording passes through
            // unchanged.
            if(s.equals("0 minutes ago"))
            {
            	s = "just now";
            }
        }
        catch(Exception excp)
        {
            excp.printStackTrace();
        }

        return s;
    }

    public String getUser()
    {
    	return mUser;
    }

    public String getLocationId()
    {
    	return mLocationId;
    }

    public String getMiles()
    {
    	return mMiles;
    }

    public double getRawMiles()
    {
    	// Parses with the default locale's number format, starting at index 0 and stopping at the
    	// first character that does not fit, so "3.5 mi" gives 3.5 in a US locale.
    	DecimalFormat format = new DecimalFormat();

    	return format.parse(mMiles, new ParsePosition(0)).doubleValue();
    }

    public String getKilometers()
    {
    	return mKilometers;
    }

    @Override
	public int describeContents()
    {
    	return 0;
    }

    @Override
	public void writeToParcel(Parcel dest, final int flags)
    {
    	dest.writeString(mLocationName);
		dest.writeString(mActivity);
		dest.writeString(mTime);
		dest.writeString(mUser);
		dest.writeString(mLocationId);
		dest.writeString(mMiles);
		dest.writeString(mKilometers);
    }

    /**
     * Lets the platform rebuild entries from parcels through the Parcel constructor.
     */
    public static final Parcelable.Creator<Activity> CREATOR = new Parcelable.Creator<Activity>()
    {
        @Override
		public Activity createFromParcel(Parcel in)
        {
            return new Activity(in);
        }

        @Override
		public Activity[] newArray(int size)
        {
            return new Activity[size];
        }
    };

    private final String mLocationName;
    private final String mActivity;
    private final String mTime;
    private final String mUser;
    private final String mLocationId;
    private final String mMiles;
    private final String mKilometers;
}
