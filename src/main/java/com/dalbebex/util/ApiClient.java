/*
 * Builds API request URIs for one host and fetches them as ServerResponse objects on background
 * threads. buildUri joins scheme, host and path, then addParamsToUri appends sorted key:value/
 * segments. The two-argument form also remembers its result in lastUri, so clearLastUriCache can
 * later drop that entry from the shared cache. getAsyncResponse looks the URI up in the
 * application cache, and only on a miss sends a GET through sendRequest and parses it with
 * processResponse before storing it. The result reaches the caller as a Message on the given
 * Handler.
 */
package com.dalbebex.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.log.VvmLogger.VvmLogType;
import com.dalbebex.models.ServerResponse;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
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

/**
 * Helper class for creating API requests.
 * 
 * 
 */
public class ApiClient {
	protected static final String LOGTAG = ApiClient.class.getSimpleName();

	private static final int MAX_TOTAL_CONNECTIONS = 10;

	/**
	 * One client serves every request of this instance. The thread-safe connection manager lets
	 * the threads started by getAsyncResponse share it.
	 */
	private final HttpClient httpClient;
	private String baseDomain;
	/**
	 * Set only by buildUri(String, Map), and null until that has run.
	 */
	private String lastUri;

	public ApiClient(String baseDomain) {
		setBaseDomain(baseDomain);

		// HTTP parameter setup
		HttpParams params = new BasicHttpParams();
		// Caps the shared pool at 10 connections across all requests of this client.
		ConnManagerParams.setMaxTotalConnections(params, MAX_TOTAL_CONNECTIONS);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

		// Construct scheme registry
		SchemeRegistry scheme = new SchemeRegistry();
		// Only plain http on port 80 is registered, matching the scheme buildUri always sets.
		scheme.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

		ClientConnectionManager conman = new ThreadSafeClientConnManager(params, scheme);

		// Create the HTTP client.
		httpClient = new DefaultHttpClient(conman, params);
	}

    /**
     * @param baseDomain
     *            The base domain for the server, not including path, scheme or
     *            port. http://foo:8080/bar would be foo
     */
	public void setBaseDomain(String baseDomain) {
		this.baseDomain = baseDomain;
	}

	public String getBaseDomain() {
		return this.baseDomain;
	}

	/**
	 * Builds a new resource URI based on the supplied path.
	 * 
	 * 
	 * @param path
	 *            The path following the host
	 * @return The built URI.
	 */
	protected String buildUri(String path) {
		Uri.Builder uri = new Uri.Builder();
		uri.scheme("http");
		uri.authority(this.baseDomain);
		uri.path(path);

		CoreApplication.getVvmLogger().v(VvmLogType.API, LOGTAG, uri.toString());

		return uri.build().toString();
	}

	/**
	 * Builds a new resource URI for the supplied path and parameter set.
	 * 
	 * 
	 * @param path
	 *            The path following the host
	 * @param params
	 *            A key:value collection of parameters, appended sorted by key
	 *            and each followed by a slash.
	 * @return The built URI, which is also remembered as the last URI.
	 * 
	 * @throws Exception
	 */
	protected String buildUri(String path, Map<String, String> params) throws Exception {
		String base = buildUri(path);
		base = addParamsToUri(base, params);

		CoreApplication.getVvmLogger().v(VvmLogType.API, LOGTAG, base);

		lastUri = base;
		return base;
	}

	/**
	 * Adds the supplied params to the supplied Uri
	 * 
	 * @param uri
	 *            The base URI to append to
	 * @param params
	 *            A key:value collection of parameters.
	 * @return The supplied URI with parameters appended.
	 * @throws Exception
	 */
	protected String addParamsToUri(String uri, Map<String, String> params) throws Exception {
		String returnVal = uri;
		// The TreeMap copy orders segments by key, so the same parameters always give the same URI
		// and therefore the same cache key.
		Map<String, String> map = new TreeMap<String, String>(params);

		if (params.size() > 0) {
			// A slash is added only when the base lacks one, so no double slash appears. The base
			// must not be empty, because its last character is read.
			if (uri.charAt(uri.length() - 1) != '/') {
				returnVal += "/";
			}

			for (Map.Entry<String, String> me : map.entrySet()) {
				String key = me.getKey();
				String value = me.getValue();
				if (value != null) {
					value = value.replace("/", "+");
					value = URLEncoder.encode(value, "ISO-8859-1");
				}

				// Entries with a null value are left out entirely.
				if (key != null && value != null) {
					returnVal += key + ":" + value + "/";
				}
			}
		}

		return returnVal;
	}

	protected HttpResponse sendRequest(HttpGet httpGet) throws Exception {
		try {
			return httpClient.execute(httpGet);
		} catch (Exception ex) {
			throw ex;
		}
	}
	
	protected HttpResponse sendPostRequest(HttpPost httpPost) throws Exception {
		try {
			return httpClient.execute(httpPost);
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Reads the response body and parses it as a JSON server response.
	 * 
	 * @return The parsed response, or null if the body is not valid JSON.
	 * @throws Exception
	 */
	private ServerResponse processResponse(HttpResponse response) throws Exception {
		ServerResponse serverResponse = null;

		try {
			InputStream content = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(content), 8192);
			StringBuilder total = new StringBuilder();

			// Build a string out of the response content
			String line;
			while ((line = reader.readLine()) != null) {
				// Each line keeps a newline, so the text handed to JSONObject differs from the
				// body only in line-ending style.
				total.append(line + "\n");
			}

			content.close();

			String s = total.toString();
			JSONObject jsonResponse;

			try {
				jsonResponse = new JSONObject(s);
				serverResponse = ServerResponse.getServerResponseFromJSON(jsonResponse);
			} catch (JSONException ex) {
				CoreApplication.getVvmLogger().e(VvmLogType.API, LOGTAG, ex.getMessage());
			}

			// Null here means the body was not a JSON object. The parse error is only logged.
			return serverResponse;
		} catch (Exception ex) {
			throw ex;
		}
	}

	protected void getAsyncResponse(final Handler handler, final String uri) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Make the call.
					ServerResponse serverResponse = (ServerResponse) CoreApplication.getCacheHelper().get(uri);

					if (serverResponse == null) {
						serverResponse = processResponse(sendRequest(new HttpGet(uri)));
						// Whatever processResponse returned is stored, including null for a body
						// that was not JSON.
						CoreApplication.getCacheHelper().put(uri, serverResponse);
					} else {
						CoreApplication.getVvmLogger().v(VvmLogType.API, LOGTAG, "Using cache for " + uri);
					}
					
					// Return the response, if possible.
					if (handler != null) {
						Message msg = handler.obtainMessage();
						// The handler receives the ServerResponse, or null, in msg.obj.
						msg.obj = serverResponse;
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					CoreApplication.getVvmLogger().e(VvmLogType.API, LOGTAG, e.getMessage());
					// A failed request still answers the caller, with no response.
					if (handler != null) {
						handler.sendMessage(handler.obtainMessage());
					}
				}
			}
		}, "ApiClientGetAsyncResponse").start();
	}

	public void clearLastUriCache() {
		// Removes only the entry for the most recent two-argument buildUri result, so earlier
		// cached URIs stay.
		CoreApplication.getCacheHelper().remove(lastUri);
	}
}
