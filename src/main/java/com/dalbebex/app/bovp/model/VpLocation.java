/*
 * Holds one venue record parsed from an API JSON object and carries it between Android components
 * as a Parcelable. The JSON constructor reads required keys with get* methods, which throw
 * JSONException when a key is absent, and optional keys with opt* methods. It flattens arrays such
 * as price and cuisine into comma-separated text, picks a thumbnail, formats the distance, and
 * then calls setBestOfAwards to fill the award list. setReviews, setQuicktips,
 * setBestOfAwards(JSONArray) and setIsBookmarked later replace parts of the record from follow-up
 * responses. writeToParcel and the Parcel constructor must keep the same field order, and equality
 * and hashing use only objid.
 */
package com.dalbebex.app.bovp.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.log.VvmLogger;
import com.dalbebex.util.MediaServerHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VpLocation implements Parcelable, Serializable{
	public static final String LOGTAG = "VpLocation";
	/**
	 * Fixed version id for Java serialization; changing it makes instances serialized earlier
	 * unreadable.
	 */
	private static final long serialVersionUID = 42L;
	
	/*
	 * Constants to use as keys when extracting data from JSON converted into VpLocation objects
	 */ 
	public static final String KEY_OBJID = "objid",
						KEY_LOCATION_ID = "objid", 
						KEY_TITLE = "title", 
						KEY_DESCRIPTION = "description", 
						KEY_THUMB = "photoURL",
						KEY_THUMB_MOBILE = "photoURL_mobile",
						KEY_THUMB_LOCATION = "thumbsrc", 
						KEY_CITY = "city", 
						KEY_STATE = "state", 
						KEY_PHONE = "phone",
						KEY_ADDRESS = "address", 
						KEY_ZIP = "zip",
						KEY_LATITUDE = "latitude", 
						KEY_LONGITUDE = "longitude", 
						KEY_RATING_AVERAGE = "ratingaverage", 
						KEY_RATING_COUNT = "ratingcount", 
						KEY_CUISINE = "cuisine", 
						KEY_LOCATION_TYPE = "locationtype",
						KEY_HOURS = "hours",
						KEY_PRICE = "price",
						KEY_DISTANCE = "distance",
						KEY_DISTANCE_MILES = "miles",
						KEY_GOTIME_UUID = "gotimeid",
						KEY_IMAGE = "image",
						KEY_AWARD = "award",
						KEY_AWARD_YEAR = "award_year",
						KEY_TITLE_AWARD = "place", 
						KEY_CONTEST_RANK = "contest_rank", 
						KEY_BESTOFWRITEUPS = "bestofwriteups", 
						KEY_NEIGHBORHOOD = "region",
						KEY_CRITICSPICKS = "criticspick",
						KEY_HAS_RECOMMENDED = "recommended",
						KEY_FEATURE_GLOBALLY = "feature_globally",
						KEY_FEATURE_IN_SECTION = "feature_in_section",
						KEY_BESTOFYEARS = "bestofyears",
						KEY_BESTOFAWARDS = "bestofawards",
						KEY_FEATURED = "", // not included in API JSON
						KEY_SOURCE = "", // not included in API JSON
						KEY_SHARE_LINK = "shareLink",
						KEY_OAS_URL = "oas_url";
	
	/*
	 * Fields to hold data out of JSON response
	 */
	
	private final String mObjid;
	/**
	 * Each final field is assigned exactly once in each of the three constructors.
	 */
	private final boolean mFeatured;
    private final String mState;
    private final String mPrice;
    private final String mCity;
    private final String mDescription;
    private final int mRatingCount;
    private final double mLatitude;
    private final double mLongitude;
    private final String mZip;
    private final String mCuisine;
    private final String mHours;
    private final String mAddress;
    private final double mRatingAverage;
    private final String mLocationType;
    private final String mDistance;
    private final String mSource;
    private final String mNeighborhood;
    private final String mShareLink;
    private final String mOASUrl;
    private final boolean mHasCriticsPick;
    private final boolean mHasRecommended;
    private final boolean mIsSponsored;
    /**
     * The list references are final but their contents are not: the setters clear and refill them,
     * and the getters hand out these same instances.
     */
    private final List<Reviews> mReviews;
    private final List<Quicktips> mQuicktips;
    private final List<BestOfAward> mAwards;
    
    /**
     * These fields stay mutable because code runs on them after construction or assigns them more
     * than once. setIsBookmarked and setBestOfAwards change the two flags, and the JSON
     * constructor may assign mThumb twice.
     */
    private boolean mIsBookmarked, mHasAward;
	private String mPhone, mThumb, mTitle;
    /**
     * Only the no-arg and Parcel constructors assign this field, so it stays null for a location
     * built from JSON.
     */
    private BestOfAward mAwardFinalist;
    
    /**
     * Builds an empty placeholder with blank strings, zero numbers, empty lists and a default
     * award. mPhone is not assigned here and stays null.
     */
    public VpLocation(){
    	mObjid = "";
    	mFeatured = false;
    	mState = "";
        mPrice = "";
        mCity = "";
        mTitle = "";
        mDescription = "";
        mRatingCount = 0;
        mLatitude = 0;
        mLongitude = 0;
        mZip = "";
        mCuisine = "";
        mHours = "";
        mThumb = "";
        mAddress = "";
        mRatingAverage = 0;
        mLocationType = "";
        mDistance  = "";
        mSource  = "";
        mHasAward  = false;
        mAwardFinalist  = new BestOfAward();
        mNeighborhood = "";
        mShareLink = "";
        mOASUrl = "";
        mHasCriticsPick = false;
        mHasRecommended = false;
        mIsBookmarked = false;
        mIsSponsored = false;
        mReviews = new ArrayList<Reviews>();
        mQuicktips = new ArrayList<Quicktips>();
        mAwards = new ArrayList<BestOfAward>();
    }
    
    /**
     * Reads fields in exactly the order writeToParcel writes them; a field added to one method
     * must be added at the same position in the other. Booleans arrive as ints where 1 means true.
     */
    public VpLocation(Parcel in){
    	
    	mObjid = in.readString();
    	mFeatured = in.readInt() == 1;
    	mPhone = in.readString();
    	mState = in.readString();
        mPrice = in.readString();
        mCity = in.readString();
        mTitle = in.readString();
        mDescription = in.readString();
        mRatingCount = in.readInt();
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mZip = in.readString();
        mCuisine = in.readString();
        mHours = in.readString();
        mThumb = in.readString();
        mAddress = in.readString();
        mRatingAverage = in.readDouble();
        mLocationType = in.readString();
        mDistance  = in.readString();
        mSource  = in.readString();
        mHasAward  = in.readInt() == 1;
        mAwardFinalist  = in.readParcelable(BestOfAward.class.getClassLoader());
        mNeighborhood = in.readString();
        mShareLink = in.readString();
        mOASUrl = in.readString();
        mHasCriticsPick = in.readInt() == 1;
        mHasRecommended = in.readInt() == 1;
        mIsBookmarked = in.readInt() == 1;
        mIsSponsored = in.readInt() == 1;
        
        // Each list is read with its element class's loader so Parcel can rebuild the elements.
        mReviews = in.readArrayList(Reviews.class.getClassLoader());
        mQuicktips = in.readArrayList(Quicktips.class.getClassLoader());
        mAwards = in.readArrayList(BestOfAward.class.getClassLoader());
        
    }
    
    /**
     * Throws JSONException when any required key, including medium and the distance object, is
     * missing or has the wrong type. getVpLocations catches that and skips the element.
     */
    public VpLocation(JSONObject jsonResult) throws JSONException {
    	mObjid = jsonResult.getString("objid");
    	mFeatured = false; // not included in API JSON
    	mPhone = jsonResult.getString("phone");
    	mState = jsonResult.getString("state");
        // join quotes each string element, so ["$","$$"] first gives "$", "$$" with the quotes
        // kept, and removing the quotes leaves $, $$.
        mPrice = jsonResult.getJSONArray("price").join(", ").replace("\"", "");
        mCity = jsonResult.getString("city");
        // Decoded twice so text that arrives entity-encoded twice ends up plain, e.g. "&amp;amp;"
        // becomes "&amp;" and then "&".
        mDescription = Html.fromHtml(Html.fromHtml(jsonResult.getString("description")).toString()).toString();
        mRatingCount = jsonResult.getInt("ratingcount");
        mLatitude = jsonResult.getDouble("latitude");
        mLongitude = jsonResult.getDouble("longitude");
        mZip = jsonResult.getString("zip");
        // Besides quotes, this also strips the backslashes that join adds when it escapes
        // characters inside the elements.
        mCuisine = jsonResult.getJSONArray("cuisine").join(", ").replace("\"", "").replace("\\", "");
        
        String thumb_mobile = jsonResult.optString(KEY_THUMB_MOBILE),
        	thumb_loc = jsonResult.optString(KEY_THUMB_LOCATION);
         
        // Thumbnail priority is the mobile photo, then photoURL, then a media server URL built
        // from the thumbsrc file name.
        if(thumb_mobile != null && !thumb_mobile.isEmpty())
        	mThumb = thumb_mobile;
        else
        	mThumb = jsonResult.optString(KEY_THUMB);
        
        if((mThumb == null || mThumb.isEmpty()) 
        						  && thumb_loc != null && !thumb_loc.isEmpty()) { // build a media server URL from the thumbnail file name
		            mThumb = MediaServerHelper.buildUrlFromFilename(thumb_loc, 176, "media.venues.example");
        }
        
        mAddress = jsonResult.getString("address");
        mRatingAverage = jsonResult.getDouble("ratingaverage");
        mLocationType = jsonResult.getJSONArray("locationtype").join(", ").replace("\"", "").replace("\\", "");
        // The distance object itself is required, but its miles value is optional and falls back
        // to -1.
        JSONObject distance = jsonResult.getJSONObject("distance");

        double miles = distance.optDouble("miles", -1d);
        
        // For example, 3.456 miles becomes "3.46 mi", while 0, a negative value or a missing value
        // gives an empty string. String.format uses the default locale, so some locales print a
        // comma as the decimal separator.
        if(miles > 0)
			mDistance = String.format("%.2f", miles) + " mi";
		else
			mDistance = "";
        
        mSource = ""; // not included in API JSON
        mHours = jsonResult.getJSONArray("hours").join(", ").replace("\"", "").replace("\\", "");
     
        mAwards = new ArrayList<BestOfAward>();
        
    	// Rows from the bestofvp medium always count as having an award and take their title from
    	// the place key instead of title.
    	if(jsonResult.getString("medium").equals("bestofvp")){
    		mHasAward = true;
    		mTitle = Html.fromHtml(Html.fromHtml(jsonResult.getString(KEY_TITLE_AWARD)).toString()).toString();
    	}
    	else{
    		// Other media have an award only when setBestOfAwards finds its years and names.
    		mHasAward = false;
    		mTitle = Html.fromHtml(Html.fromHtml(jsonResult.getString(KEY_TITLE)).toString()).toString();
    	}
    	
        // optString returns an empty string when the key is absent, so these three fields are
        // never null after this constructor.
        mNeighborhood = jsonResult.optString("region");
    	mShareLink = jsonResult.optString(KEY_SHARE_LINK); 	
    	mOASUrl = jsonResult.optString(KEY_OAS_URL);	
        // Only "Yes" in any letter case sets the flag; any other value, or no key at all, gives
        // false.
        mHasCriticsPick = jsonResult.optString("criticspick").equalsIgnoreCase("Yes") ? true : false;
        mHasRecommended = jsonResult.optString("recommended").equalsIgnoreCase("Yes") ? true : false;
        mIsBookmarked = false; // not set via json response
        // The location counts as sponsored when either feature flag is true; optBoolean gives
        // false for a missing key.
        mIsSponsored = jsonResult.optBoolean(KEY_FEATURE_GLOBALLY) || jsonResult.optBoolean(KEY_FEATURE_IN_SECTION) ? true : false;
        
        mReviews = new ArrayList<Reviews>();
        mQuicktips = new ArrayList<Quicktips>();
        // Must run last: the bestofvp branch reads mShareLink, and the call clears the mAwards
        // list created above and may set mHasAward.
        setBestOfAwards(jsonResult);
	}
    
    /**
     * Replaces rather than appends, so a second call keeps only the second array's reviews; an
     * empty array empties the list.
     */
    public void setReviews(JSONArray json) throws JSONException{
    	mReviews.clear();
    	
    	for(int i = 0; i < json.length(); i++){
    		JSONObject review = json.optJSONObject(i);
    		mReviews.add(new Reviews(review));
    	}
    }
    
    /**
     * Same replace-not-append rule as setReviews, applied to quick tips.
     */
    public void setQuicktips(JSONArray json) throws JSONException{
    	mQuicktips.clear();
    	
    	for(int i = 0; i < json.length(); i++){
    		JSONObject tip = json.optJSONObject(i);
    		mQuicktips.add(new Quicktips(tip));
    	}
    }
    
    /**
     * Repacks this location's keys into the lowercase key set that the BestOfAward constructor
     * reads. A bestofvp row yields exactly one award. Other rows yield one award for each paired
     * year and award name, and none when either array is missing.
     */
    public void setBestOfAwards(JSONObject jsonObject) throws JSONException{
    	mAwards.clear();
    	if( jsonObject.getString("medium").equals("bestofvp") ) {
    		
    		// case where medium == bestofvp
    		JSONObject alteredJsonObjectForBestOfAwardsConstructor = new JSONObject();
        	// The award name is entity-decoded twice, the same way as the title and description.
        	alteredJsonObjectForBestOfAwardsConstructor.put("award",  Html.fromHtml(Html.fromHtml(jsonObject.getString(KEY_AWARD)).toString()).toString() );
        	alteredJsonObjectForBestOfAwardsConstructor.put( "description", jsonObject.getString(KEY_DESCRIPTION) );
        	// The bestofvp row stores its award image under photoURL; getString throws if that key
        	// is missing.
        	alteredJsonObjectForBestOfAwardsConstructor.put("photoURL_thumb", jsonObject.getString(KEY_THUMB)); // notice it's KEY_THUMB not KEY_IMAGE in the original jsonObject
        	alteredJsonObjectForBestOfAwardsConstructor.put("award_year", jsonObject.getString(KEY_AWARD_YEAR));
        	// BestOfAward reads the rank as a number: a missing rank (0) or 1 wins, 2 or more is a finalist.
        	alteredJsonObjectForBestOfAwardsConstructor.put("contest_rank", jsonObject.optInt(KEY_CONTEST_RANK) );
        	alteredJsonObjectForBestOfAwardsConstructor.put("shareLink", mShareLink);
        	BestOfAward awardObject = new BestOfAward(alteredJsonObjectForBestOfAwardsConstructor);
        	mAwards.add(awardObject);
        	
        } else{
        	
        	// case where medium != bestofvp
        	
        	JSONArray bestofyear = jsonObject.optJSONArray(KEY_BESTOFYEARS), bestofawards = jsonObject.optJSONArray(KEY_BESTOFAWARDS);
        	
        	if(bestofyear != null && bestofawards != null){ // part of conditional containing Awards and Years
        		
	        	// The flag is set as soon as both arrays exist, even when they are empty, so
	        	// hasAward can be true while getAwards is empty.
	        	mHasAward = true;
	        	// Pairs years with awards by index up to the shorter array. For example, three
	        	// years and two award names produce two awards, and the third year is ignored.
	        	int minLength = bestofyear.length() > bestofawards.length() ? bestofawards.length() : bestofyear.length();
	        	
	        	for(int i = 0; i < minLength; i++) { 
		        	JSONObject alteredJsonObjectForBestOfAwardsConstructor = new JSONObject();
		        	alteredJsonObjectForBestOfAwardsConstructor.put("award",  Html.fromHtml(Html.fromHtml(bestofawards.getString(i)).toString()).toString() );
		        	alteredJsonObjectForBestOfAwardsConstructor.put( "description", jsonObject.getString(KEY_DESCRIPTION) );
		        	// Uses the first entry of the image array; a missing or empty image array
		        	// throws JSONException.
		        	alteredJsonObjectForBestOfAwardsConstructor.put("photoURL_thumb", jsonObject.getJSONArray(KEY_IMAGE).get(0)); 
		        	// The year is read as an int and stored as text, so a non-numeric year throws.
		        	alteredJsonObjectForBestOfAwardsConstructor.put("award_year", String.valueOf(bestofyear.getInt(i)));
		        	alteredJsonObjectForBestOfAwardsConstructor.put("contest_rank", true); 
		        	alteredJsonObjectForBestOfAwardsConstructor.put("shareLink", jsonObject.optString(KEY_SHARE_LINK) );
		        	BestOfAward awardObject = new BestOfAward(alteredJsonObjectForBestOfAwardsConstructor);
		        	mAwards.add(awardObject);
	        	}
        	}
        }
    }
    
    /**
     * Expects each element to wrap its data in a BestOfAward object with capitalised keys and the
     * year nested under Year. The list is cleared first, so a failing element leaves only the
     * awards built before it. Unlike the object overload, this one never changes mHasAward.
     */
    public void setBestOfAwards(JSONArray json) throws JSONException{
    	mAwards.clear();
    	
    	for(int i = 0; i < json.length(); i++){
    		JSONObject jsonObject = json.getJSONObject(i).getJSONObject("BestOfAward");
    		JSONObject alteredJsonObjectForBestOfAwardsConstructor = new JSONObject(); 
        	alteredJsonObjectForBestOfAwardsConstructor.put("award", Html.fromHtml(Html.fromHtml(jsonObject.getString("Award")).toString()).toString() );
        	alteredJsonObjectForBestOfAwardsConstructor.put("description", jsonObject.getString("Description") );
        	// Image is the only optional input here; a missing one becomes an empty string.
        	alteredJsonObjectForBestOfAwardsConstructor.put("photoURL_thumb", jsonObject.optString("Image"));
        	alteredJsonObjectForBestOfAwardsConstructor.put("award_year", String.valueOf( jsonObject.getJSONObject("Year").getString("Year") ));
        	alteredJsonObjectForBestOfAwardsConstructor.put("contest_rank", true );
        	alteredJsonObjectForBestOfAwardsConstructor.put("shareLink", jsonObject.getString(KEY_SHARE_LINK) );
        	BestOfAward awardObject = new BestOfAward(alteredJsonObjectForBestOfAwardsConstructor);
	    	mAwards.add(awardObject);
    	}
    }
    
    /**
     * Reads result from the first array element, and only the exact string "true" sets the
     * bookmark. On JSONException the error is printed and the flag keeps its previous value.
     */
    public void setIsBookmarked(JSONArray json){
    	
    	try {
			mIsBookmarked = json.optJSONObject(0).getString("result").equals("true") ? true : false;
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    }

	public String getObjid() {
		return mObjid;
	}

	public boolean isFeatured() {
		return mFeatured;
	}
	
	public String getPhone() {
		return mPhone;
	}

	public String getState() {
		return mState;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getCity() {
		return mCity;
	}
	
	public String getTitle(){
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public int getRatingCount() {
		return mRatingCount;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public String getZip() {
		return mZip;
	}

	public String getCuisine() {
		return mCuisine;
	}

	public String getHours() {
		return mHours;
	}

	public String getThumb() {
		return mThumb;
	}
	
	public String getAddress() {
		return mAddress;
	}

	public double getRatingAverage() {
		return mRatingAverage;
	}

	public String getLocationType() {
		return mLocationType;
	}

	public String getDistance() {
		return mDistance;
	}
	
	public String getSource() {
		return mSource;
	}
	
	public boolean hasAward() {
		return mHasAward;
	}
	
	/**
	 * Returns null for locations built from JSON, since that constructor never assigns the
	 * finalist.
	 */
	public BestOfAward getAwardFinalist() {
		return mAwardFinalist;
	}
	
	public String getNeighborhood() {
		return mNeighborhood;
	}
	
	public String getShareLink() {
		return mShareLink;
	}
	
	public String getOASUrl() {
		return mOASUrl;
	}

	/**
	 * Returns the live list, so changes made by a caller also change this location.
	 */
	public List<Reviews> getReviews() {
		return mReviews;
	}

	public List<Quicktips> getQuicktips() {
		return mQuicktips;
	}

	public List<BestOfAward> getAwards() {
		return mAwards;
	}
	
	public boolean hasCriticsPick() {
		return mHasCriticsPick;
	}

	public boolean hasRecommended() {
		return mHasRecommended;
	}

	public boolean hasBookmark() {
		return mIsBookmarked;
	}
	
	public boolean isSponsored() {
		return mIsSponsored;
	}

	/**
	 * Function to convert a single JSON array of objects into a List<VpLocation>
	 * @param json JSONArray of JSON objects that represent VpLocations from the API
	 * @return List<VpLocation> of locations built from the JSON array
	 */
	
	public static List<VpLocation> getVpLocations(JSONArray json){
		// Elements that fail to parse are logged and skipped, so the result keeps the input order
		// but can be shorter; an empty array gives an empty list.
		List<VpLocation> locationsList = new ArrayList<VpLocation>();
		int length = json.length();
		
		for(int i = 0; i < length; i++){
			try {
				locationsList.add(new VpLocation(json.getJSONObject(i)));
			} catch (JSONException e) {
				CoreApplication.getVvmLogger().e(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "Error building VpLocation from JSON Array");
				e.printStackTrace();
			}
		}
		
		return locationsList;
	}
	
	/**
	 * Parcelable Logic
	 */
	@Override
	public int describeContents() {
		// No file descriptors are written, so no special content flags are reported.
		return 0;
	}

	/**
	 * Write order must match the Parcel constructor field for field, or every later field is read
	 * into the wrong slot.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		
		parcel.writeString(mObjid);
		parcel.writeInt(mFeatured? 1 : 0);
		parcel.writeString(mPhone);
		parcel.writeString(mState);
		parcel.writeString(mPrice);
		parcel.writeString(mCity);
		parcel.writeString(mTitle);
		parcel.writeString(mDescription);
		parcel.writeInt(mRatingCount);
		parcel.writeDouble(mLatitude);
		parcel.writeDouble(mLongitude);
		parcel.writeString(mZip);
		parcel.writeString(mCuisine);
		parcel.writeString(mHours);
		parcel.writeString(mThumb);
		parcel.writeString(mAddress);
		parcel.writeDouble(mRatingAverage);
		parcel.writeString(mLocationType);
		parcel.writeString(mDistance);
		parcel.writeString(mSource);
		parcel.writeInt(mHasAward ? 1:0);
		// A null finalist is written as a null marker, and readParcelable turns it back into null.
		parcel.writeParcelable(mAwardFinalist, flags);
		parcel.writeString(mNeighborhood);
		parcel.writeString(mShareLink);
		parcel.writeString(mOASUrl);
		parcel.writeInt(mHasCriticsPick ? 1:0);
		parcel.writeInt(mHasRecommended ? 1:0);
		parcel.writeInt(mIsBookmarked ? 1:0);
		parcel.writeInt(mIsSponsored ? 1:0);
		
		// writeList stores each element with writeValue, so Reviews, Quicktips and BestOfAward
		// elements must be types that Parcel can write.
		parcel.writeList(mReviews);
		parcel.writeList(mQuicktips);
		parcel.writeList(mAwards);
		
	}
	
	/**
	 * Android locates this static field by name to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<VpLocation> CREATOR = new Parcelable.Creator<VpLocation>(){

		
	public VpLocation createFromParcel(Parcel source) { return new VpLocation(source); }
	public VpLocation[] newArray(int size){ return new VpLocation[size]; }
	};

	@Override
	public boolean equals(Object o){
		// instanceof is false for null, so equals(null) returns false without a null check.
		if (!(o instanceof VpLocation))
			return false;
		VpLocation loc = (VpLocation) o;
		// Equality ignores every field but objid, so two copies of one venue from different
		// responses compare equal even when their other data differs.
		return loc.getObjid().equals(mObjid);
	}

	/**
	 * Matches equals: equal locations share their objid and so their hash code.
	 */
	@Override
	public int hashCode(){
		return mObjid.hashCode();
	}
	
	@Override
	public String toString(){
		// Shows only the objid, which is the identity used by equals and hashCode.
		return "objid: "+mObjid;
	}

}
