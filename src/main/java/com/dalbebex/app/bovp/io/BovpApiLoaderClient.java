/*
 * Abstract loader that builds mobile API URLs and fetches their JSON synchronously with an Apache
 * HttpClient, checking the application cache first. setBaseDomain stores the domain and builds
 * httpClient. buildUri then joins the domain, the context parameters and the request parameters
 * into a path of key:value segments. A subclass must set mUrl before calling getServerResponse,
 * which returns the cached ServerResponse keyed by that URL or else fetches, parses and caches a
 * new one.
 */
package com.dalbebex.app.bovp.io;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.log.VvmLogger;
import com.dalbebex.models.ServerResponse;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BovpApiLoaderClient<D> extends AsyncTaskLoader<D> {
	private static final String LOGTAG = "BovpApiLoaderClient";
	private String baseDomain;
	/**
	 * Cap on pooled connections for each client built by setupActivityLoader or setUpClient.
	 */
	private final int MAX_TOTAL_CONNECTIONS = 20;
	private String lastUri;
	/**
	 * Null until setupActivityLoader, setUpClient or setBaseDomain runs; a cache miss in
	 * getServerResponse before then throws inside its try and yields null.
	 */
	protected DefaultHttpClient httpClient;
	private String mCityCode;
	private Location mLocation;
	private String mKeywords;
	private String mWhere;
	private String mLatitude;
	private String mLongitude;

	public BovpApiLoaderClient(Context context) {
		super(context);
	}
	public void setupActivityLoader() {				
        HttpParams params = new BasicHttpParams();
        ConnManagerParams.setMaxTotalConnections(params, MAX_TOTAL_CONNECTIONS);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

       SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only http on port 80 is registered, so the client cannot execute https URLs.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

        // Create the HttpClient
        httpClient = new DefaultHttpClient(cm, params);  
	}
	@Override
	protected void onStartLoading() {
		// Only logs; with no forceLoad call here, loading starts only when other code triggers it.
		Log.e(LOGTAG,"OnStartLoading");
	}
	
	
	protected String addParamsToUri(String uri, Map<String, String> queryParams) throws Exception {
		Map<String, String> sortedParams = new TreeMap<String, String>(queryParams);
		if (queryParams.size() > 0) { 
			if (uri.charAt(uri.length()-1) != '/') {
				uri += "/";
			}
			Set<Entry<String, String>> entrySet = sortedParams.entrySet();
			Iterator<Entry<String, String>> iterator = entrySet.iterator();
			while (iterator.hasNext()) {
				Entry<String, String> entry = iterator.next();
				String key = entry.getKey();
				String value = entry.getValue();
				
		        if (value != null) {
		        	// Slashes become "+" first so a value cannot split into extra path segments;
		        	// encoding then turns that "+" into %2B and spaces into "+".
		        	value = value.replace("/", "+");
		            value = URLEncoder.encode(value, "ISO-8859-1");
		        } // end if			

		        if (key != null && value != null) {
		            uri += key + ":" + value + "/";
		        } // end if
			} // end while
		} // end if
		return uri;
	}
	
	protected String buildUri(String apiLabel, Map<String, String> queryParams) throws Exception {
		// Context parameters from buildUri(path) come first and request parameters are sorted
		// separately after them, so the whole URL is not in one alphabetical run.
		String uri = buildUri(apiLabel);
		uri = addParamsToUri(uri, queryParams);
		CoreApplication.getVvmLogger().v(VvmLogger.VvmLogType.API, LOGTAG, uri);
		lastUri = uri;
		return uri;
	}
	
	public String getBaseDomain() {
		return baseDomain;
	}
	/**
	 * Changing the domain also replaces httpClient with a new one.
	 */
	public void setBaseDomain(String baseDomain) {
		this.baseDomain = baseDomain;
		setUpClient(this.baseDomain);
	}
	
	 
	public void setUpClient(final String baseDomain) {
		        HttpParams params = new BasicHttpParams();
		        ConnManagerParams.setMaxTotalConnections(params, MAX_TOTAL_CONNECTIONS);
		        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

		       SchemeRegistry schemeRegistry = new SchemeRegistry();
		        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

		        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

		        // Create the HttpClient
		        httpClient = new DefaultHttpClient(cm, params);  
	}
	public void setLocation(Location location) {
    	mLocation = location;
    }
    
    public void setCityCode(String code) {
		mCityCode = code;
    }
    
    public void clearNearLatLng() {
    	mLatitude = null;
    	mLongitude = null;
    }
    
    public void setNearLatLng(Double lat, Double lng) {
    	mLatitude = String.valueOf(lat);
    	mLongitude = String.valueOf(lng);
    }
    
    protected String buildUri(String path) {
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme("http");
		uriBuilder.authority(getBaseDomain());
		uriBuilder.path(path);
		String uri = uriBuilder.build().toString();
		Map<String, String> queryParams = new HashMap<String, String>();
		if (mLocation != null) {
			queryParams.put("lat", String.valueOf(mLocation.getLatitude()));
			queryParams.put("lng", String.valueOf(mLocation.getLongitude()));
		}
		// A null mCityCode is dropped by addParamsToUri, so no citycode segment appears.
		queryParams.put("citycode", mCityCode);
		if (mWhere != null && mWhere.trim().length() > 0) {
			queryParams.put("where", mWhere);
		}

		try {
			uri = addParamsToUri(uri, queryParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uri;
	}
	/**
	 * URL that getServerResponse fetches; subclasses set it before loading.
	 */
	protected String mUrl;
	/**
	 * Blocks on the network on a cache miss. Returns null when the request throws or the body is
	 * not valid JSON. Only a parsed response is cached, so a bad body is fetched again on the next
	 * call.
	 */
	public ServerResponse getServerResponse() {
		final String result;
		StringBuilder response = new StringBuilder( "" );
		final HttpResponse resp;

	    HttpGet getRequest = new HttpGet( mUrl );
	    ServerResponse serverResponse = null;
	    try {
	    	serverResponse = (ServerResponse) CoreApplication.getCacheHelper().get(mUrl);
	    	if (serverResponse == null ) {
		        resp = httpClient.execute( getRequest );
	        	HttpEntity entity = resp.getEntity();
	        	InputStream instream = entity.getContent();
	        	// Lines are joined without separators, which JSON parsing tolerates; the reader
	        	// uses the platform default charset.
	        	BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(instream));
	            String line;
	            while( ( line = bufferedreader.readLine() ) != null ) {
	                response.append( line );
	            }
	            instream.close();
	            result = response.toString( );
				try {
					JSONObject jsonObject = new JSONObject(result);
					serverResponse = ServerResponse.getServerResponseFromJSON(jsonObject);
					CoreApplication.getCacheHelper().put(mUrl, serverResponse );
					
				} catch (JSONException e1) {
					CoreApplication.getVvmLogger().e(VvmLogger.VvmLogType.API, LOGTAG, e1.getMessage());
				}
	    	} else {
	    		// This branch is the cache hit: the cached response is returned without any
	    		// request.
	    		Log.e(LOGTAG,"try internal failed");
				CoreApplication.getVvmLogger().v(VvmLogger.VvmLogType.API, LOGTAG, "Using cache for "+mUrl);

	    	}
		}
		catch (Exception e) {
			// Any failure, including a missing httpClient, is logged and the method returns
			// serverResponse, which is null on a cache miss.
			Log.e(LOGTAG,"try external failed");

			e.printStackTrace();
		}
		return serverResponse;
	}
}
