/*
 * Runs API GET requests as an AsyncTask and returns the parsed ServerResponse. Callers build URIs
 * with buildUri and addParamsToUri, which produce the same sorted key:value/ form as in ApiClient,
 * then pass them to execute. doInBackground then fetches each URI in turn on a worker thread and
 * parses its body. Fetching never reads or fills the shared cache, though clearLastUriCache still
 * removes the last built URI from it. The HTTP client is shut down at the end of doInBackground,
 * so each instance fetches only once.
 */
package com.dalbebex.util;

import android.net.Uri;
import android.os.AsyncTask;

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
 * Helper class for creating a multi-purpose API AsyncTask and sending requests
 * to the API.
 * 
 * 
 */
public abstract class ApiTaskClient extends AsyncTask<String, Integer, ServerResponse> {
	private static String LOGTAG = ApiTaskClient.class.getSimpleName();
	private static final int MAX_TOTAL_CONNECTIONS = 10;

	/**
	 * Each task builds its own pool of up to 10 connections, which doInBackground shuts down when
	 * it finishes.
	 */
	private final HttpClient httpClient;
	private String baseDomain;
	/**
	 * Null until buildUri(String, Map) runs, and clearLastUriCache depends on it.
	 */
	private String lastUri;

	/**
	 * Abstract API client task that sends HTTP GET requests.
	 * 
	 * @param baseDomain
	 *            The server host, without scheme, port or path.
	 */
	public ApiTaskClient(String baseDomain) {
		setBaseDomain(baseDomain);

		// HTTP parameter setup
		HttpParams params = new BasicHttpParams();
		ConnManagerParams.setMaxTotalConnections(params, MAX_TOTAL_CONNECTIONS);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

		// Construct scheme registry
		SchemeRegistry scheme = new SchemeRegistry();
		scheme.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

		ClientConnectionManager conman = new ThreadSafeClientConnManager(params, scheme);

		// Create the HTTP client.
		httpClient = new DefaultHttpClient(conman, params);
	}

	public String getBaseDomain() {
		return this.baseDomain;
	}

	public void setBaseDomain(String baseDomain) {
		this.baseDomain = baseDomain;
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
		Map<String, String> map = new TreeMap<String, String>(params);

		if (params.size() > 0) {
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

				// Null values are dropped, so their keys never appear in the URI.
				if (key != null && value != null) {
					returnVal += key + ":" + value + "/";
				}
			}
		}

		return returnVal;
	}

	/**
	 * Builds a new resource URI for the supplied path and parameter set.
	 * 
	 * 
	 * @param path
	 *            The path following the host.
	 * @param params
	 *            A key:value collection of parameters.
	 * @return The built URI, which is also remembered as the last URI.
	 * 
	 * @throws Exception
	 */
	protected String buildUri(String path, Map<String, String> params) throws Exception {
		String base = buildUri(path);
		base = addParamsToUri(base, params);

		CoreApplication.getVvmLogger().v(VvmLogType.API, LOGTAG, base);

		// Only this overload records lastUri. A URI from the one-argument form is not remembered.
		this.lastUri = base;
		return base;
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

	public void clearLastUriCache() {
		CoreApplication.getCacheHelper().remove(lastUri);
	}

	@Override
	protected ServerResponse doInBackground(String... params) {
		ServerResponse serverResponse = null;
		String s = "";

		// URIs are fetched one after another. A failure on one is printed and the loop moves on to
		// the next.
		for (String uri : params) {
			// Each URI's body is read on its own.
			s = "";
			// Create the HttpGet for this URI.
			HttpGet httpGet = new HttpGet(uri);

			try {
				// Execute the HttpClient's GET.
				HttpResponse response = httpClient.execute(httpGet);

				// Retrieve the content.
				InputStream content = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));

				// Build a string out of the response content
				String line;

				while ((line = reader.readLine()) != null) {
					// Lines are joined without separators before parsing.
					s += line;
				}

				content.close();

				JSONObject jsonResponse;
				try {
					jsonResponse = new JSONObject(s);
					// Each URI that parses overwrites serverResponse, so the result comes from the
					// last one that succeeded. A later failure leaves an earlier result in place,
					// and null means none parsed.
					serverResponse = ServerResponse.getServerResponseFromJSON(jsonResponse);
				} catch (JSONException ex) {
					CoreApplication.getVvmLogger().e(VvmLogType.API, LOGTAG, ex.getMessage());
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		// A task runs once, so its connections are released here.
		httpClient.getConnectionManager().shutdown();
		// AsyncTask hands this value to onPostExecute on the main thread.
		return serverResponse;
	}
}
