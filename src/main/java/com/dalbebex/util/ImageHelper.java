package com.dalbebex.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.log.VvmLogger.VvmLogType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/*
 * ImageHelper is a convenience class to perform common image load operations.
 * Images are taken from the memory or disk cache when available, otherwise they are
 * downloaded off the UI thread and delivered through a handler or the activity's UI thread.
 */
public class ImageHelper
{
	public static final String LOGTAG = "ImageHelper";
	public static final String ASSETS_DIR = "e14/";
	
	/**
	 * With one thread, list-view downloads run one at a time in the order they were submitted.
	 */
	private static final int DEFAULT_THREAD_POOL_SIZE = 1;
	private static ExecutorService threadPool;
	// the same HttpClient is reused for all image loads by the ImageHelper.
	private static HttpClient httpClient;
	
	/**
	 * Weak keys let an entry drop once its ImageView is no longer strongly reachable, so recycled
	 * or discarded list rows do not pin views. The synchronized wrapper guards each single put or
	 * get call.
	 */
	static final Map<ImageView, String> imageViews = 
	        Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	
	// Rebuilds an asset path as ASSETS_DIR + filename, replacing the ".t." part of the
	// filename with the requested magnitude.
	public static String modifyAssetString(String assetPath, String magnitude)
	{			
		// Only chunks[0] or chunks[1] is ever used, and later segments are ignored. For example,
		// "a/b.t.jpg" with magnitude "130" becomes "e14/b.130.jpg".
		String[] chunks = assetPath.split("/");
		/*
		 * If there is only one chunk, the path is just the filename.
		 * Otherwise the second chunk is used.
		 */
		String assetStringFinal;
		if (chunks.length == 1) // no physical path
		{
			assetStringFinal = ASSETS_DIR + chunks[0];
		}
		else
		{
			assetStringFinal = ASSETS_DIR + chunks[1];
		}
		
		// Every ".t." occurrence is replaced. If there is none, the result is just ASSETS_DIR plus
		// the chunk.
		assetStringFinal = assetStringFinal.replace(".t.", "." + magnitude + ".");
		
		return assetStringFinal;	
	}
	
	/*
	 * Convenience method to load any asynchronous image from a URL (over http),
	 * and use the provided handler to deliver the image.
	 * <p>
	 * PARAMS:
	 * <ul>
	 * <li>ImageView - the View object that is set directly if the image is already cached.</li>
	 * <li>URL - the location of the image.</li>
	 * <li>Handler - the handler that receives the downloaded bitmap (what 1, obj bitmap)</li>
	 * </ul>
	 */
	public static void loadAsyncImage(final ImageView imageView, final String url, final Handler handler)
	{	
		// For a URL not treated as an image, the view and the handler are left untouched.
		if (isImageUrl(url))
		{
			// A disk-cache hit is decoded here on the calling thread.
			Bitmap bitmap = fetchBitmapFromCache(url);
		
			if (bitmap != null)	// skip loading the image from the server
			{
				// On a cache hit the view is set directly and the handler receives no message.
				imageView.setImageBitmap(bitmap);
			}
			else	// load the image
			{
				// A new thread is started per call instead of using the shared pool. The handler
				// gets what 1 with obj null when the download fails.
				Thread asyncImageLoadThread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						// get the image
						Bitmap bitmap = downloadBitmap(url);
						
						// put it in a message the handler can process
						Message imageMessage = handler.obtainMessage(1, bitmap);
						
						// send the handler
						handler.sendMessage(imageMessage); 
					}
				}, "ImageHelperLoadAsyncImage");
				
				// load the image 
				asyncImageLoadThread.start();
			}
		}
	}
	
	/*
	 * Convenience method to load any asynchronous image from a URL (over http),
	 * and set it on the view from the activity's UI thread.
	 * <p>
	 * PARAMS:
	 * <ul>
	 * <li>ImageView - the View object that will be updated with the image.</li>
	 * <li>URL - the location of the image.</li>
	 * <li>Activity - the Activity used to execute the updated View since this can only be done on the UIThread</li>
	 * </ul>
	 */
	public static void loadAsyncImage(final ImageView imageView, final String url, final Activity activity)
	{	
		if (isImageUrl(url))
		{
			Bitmap bitmap = fetchBitmapFromCache(url);
		
			if (bitmap != null)	// skip loading the image from the server
			{
				imageView.setImageBitmap(bitmap);
			}
			else	// load the image
			{
				Thread asyncImageLoadThread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						// get the image
						final Bitmap bitmap = downloadBitmap(url);
												
						// The download runs off the UI thread, but the view may only be touched on
						// it. A null bitmap clears the view.
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								imageView.setImageBitmap(bitmap);
							}							
						});						
					}
				}, "ImageHelperLoadAsyncImage");
				
				// load the image 
				asyncImageLoadThread.start();
			}
		}
	}
			
	/*
	 * Convenience method to load an image from a URL into the specified view if it's not already loaded.
	 * If it's already loaded it's retrieved from the cache, if it's not loaded yet, it will be loaded
	 * asynchronously and added to the cache. 
	 * <p>
	 * PARAMS:
	 * <ul>
	 * <li>photo: view used to display the image they're getting</li>
	 * <li>URL: location of the image</li>
	 * <li>Activity: main application activity</li>
	 * <li>default photo: a default pic to put up while the image is loading</li>
	 * </ul>
	 */
	public static void loadListViewImage(final ImageView imageView,
										 final String url, 
										 final Activity activity, 
										 final Drawable defaultPhoto)
	{									
		if (isImageUrl(url))
		{
			// The view is registered before the cache lookup, so a later call for the same
			// recycled view overwrites the url. A pending download for the older url is then not
			// applied.
			imageViews.put(imageView, url);
			Bitmap bitmap = fetchBitmapFromCache(url);
			
			if (bitmap != null)	// don't load it again
			{					
				imageView.setImageBitmap(bitmap);
			}
			else	// download the image
			{								
				// put the default photo up while we're loading the real one
				imageView.setImageDrawable(defaultPhoto);
				// The pool is created on the first list-view load that misses the cache.
				initThreadPool();
				
				// load the image asynchronously so that the list view is not blocked
				threadPool.submit(new Runnable()
				{				
					@Override
					public void run()
					{						
						// load the image as a background task
						final Bitmap bitmap = downloadBitmap(url);
						
						// do the work back in the UI thread
						activity.runOnUiThread(new Runnable()
						{
							public void run()
							{
								// Views in a list are recycled, so the bitmap is only applied if this
								// view is still registered for the url that was downloaded.
								String currentUrl = imageViews.get(imageView);
								
								// A failed download restores the default only if the view still
								// shows this url.
								if (bitmap == null && url.equals(currentUrl))	// use default image
								{
									imageView.setImageDrawable(defaultPhoto);
								}									
								else if (currentUrl != null && currentUrl.equals(url)) 			// still the current url for this view
								{									
									imageView.setImageBitmap(bitmap);
								}
							}
						});
					}
				});
										
				// we add it to the cache in the download method
				// so that other asynchronous calls get the population						
			}
		}
	}
	
	/**
	 * Iterate through an array of images and create image views that will be added to the provided parent LinearLayout
	 */
	public static void populateImageRow(final Activity mainActivity,
										final String imageRoot,
										final LinearLayout imageRootView,
										final String[] images,
										final int maxSize,
										final View.OnClickListener listener)
	{							
		if (images != null)
		{
			int totalImages = images.length;
			
			// At most min(maxSize, images.length) views are added. A maxSize of zero or less adds
			// none.
			for (int i = 0; (i < maxSize && i < totalImages); i++)
			{
				final ImageView imageView = new ImageView(mainActivity);
				
				// view settings
				Float widthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, mainActivity.getResources().getDisplayMetrics());
				// Each view is 100dp wide. On a display with density 2.0 that is 200 px, and
				// intValue truncates any fraction.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(widthPx.intValue(), LinearLayout.LayoutParams.FILL_PARENT);
				
				// Margins are raw pixels, not dp. Every view but the first gets a 5 px gap on its
				// left.
				if (i > 0)
				{
					lp.setMargins(5, 0, 0, 0);
				}
				else
				{
					lp.setMargins(0, 0, 0, 0);
				}
				
				imageView.setLayoutParams(lp);
				imageView.setOnClickListener(listener);
				// The index tag lets the one shared listener tell which image was clicked.
				imageView.setTag(Integer.valueOf(i));       
				
				// add it to the row
				imageRootView.addView(imageView);
								
				// For example, root "R" plus "a/b.t.jpg" gives "Re14/b.130.jpg".
				String imageUrl = imageRoot + modifyAssetString(images[i], "130");
				
				// A Handler built this way binds to the calling thread's Looper, so this method
				// must run on a thread that has one. The what value of the message is not checked.
				Handler recentReviewUpdateHandler = new Handler()
        		{
        			@Override
        			public void handleMessage(Message msg)
        			{
        				imageView.setImageBitmap((Bitmap) msg.obj);
        			}
        		};
        		        		
        		ImageHelper.loadAsyncImage(imageView, imageUrl, recentReviewUpdateHandler);					
			}
		}
	}
	
	/**
	 * Check if the URL is an image URL: a jpg or png file, or a googleapis or graph.facebook URL
	 * 
	 * @param imageUrl
	 * @return true if the URL is treated as an image
	 */
	private static Boolean isImageUrl(String imageUrl)
	{
		// Only the text after the last dot is compared, case-sensitively, so ".JPG" does not
		// match. A URL without a dot yields one chunk, the whole string.
		String[] urlChunks = imageUrl.split("\\.");
		
		return ((urlChunks[urlChunks.length - 1].equals("jpg")) ||
							(urlChunks[urlChunks.length - 1].equals("png")) ||
							(imageUrl.contains("googleapis")) ||
							((imageUrl.contains("graph.facebook"))));
	}
	
	/**
	 * Makes a network call to get the specified URL, and decodes the response into a bitmap and returns it.
	 * If anything goes wrong, a null is returned.
	 * <p>
	 * If it successfully retrieves a bitmap, it saves it to disk and inserts it into the application memory cache.
	 * 
	 * @param url
	 * @return Bitmap
	 */
	public static Bitmap downloadBitmap(String url)
	{
		InputStream imageStream;
		Bitmap bitmap = null;
		
		try
		{										
			imageStream = fetchImageInputStream(url);		
			// Undecodable data yields null, in which case nothing is cached.
			bitmap = BitmapFactory.decodeStream(imageStream); 
			// Closing the stream hands its connection back to the shared client.
			if (imageStream != null)
			{
				imageStream.close();
			}
			
			if (bitmap != null) // succesful download
			{
				// The disk cache is written first, then memory. Each write is locked on its helper
				// instance, the same locks fetchBitmapFromCache takes.
				CacheHelper cacheHelper = CoreApplication.getCacheHelper();
				FileCacheHelper fileCacheHelper = CoreApplication.getFileCacheHelper();
				
				// save to FILE cache
				synchronized(fileCacheHelper)
				{
					fileCacheHelper.saveFile(url, bitmap);
				}
				
				// and in memory cache also
				synchronized(cacheHelper)
				{
					cacheHelper.put(url, bitmap);
				}
			}
		}	
		catch (MalformedURLException ex)
		{
			CoreApplication.getVvmLogger().e(VvmLogType.APPLICATION, LOGTAG, "Malformed URL Exception trying to load thumbnail");
			CoreApplication.getVvmLogger().e(VvmLogType.APPLICATION, LOGTAG, ex.getMessage());
		}
		catch (IOException ex)
		{
			CoreApplication.getVvmLogger().e(VvmLogType.APPLICATION, LOGTAG, "IO Exception trying to load thumbnail"); 
			CoreApplication.getVvmLogger().e(VvmLogType.APPLICATION, LOGTAG, ex.getMessage());
		}		
		catch (Exception e)
		{
			CoreApplication.getVvmLogger().e(VvmLogType.APPLICATION, LOGTAG, e.getMessage());
		}
				
		// The result is null on any failure, since every exception is caught and logged.
		return bitmap;
	}
	
	// Checks if the bitmap is in memory or on disk and retrieves it. If it cannot be found, a null is returned.
	private static Bitmap fetchBitmapFromCache(String url)
	{ 
		Bitmap bitmap;
		CacheHelper cacheHelper = CoreApplication.getCacheHelper();
		
		// first try to load it from memory
		synchronized(cacheHelper)
		{
			bitmap = (Bitmap) cacheHelper.get(url);
		}
		
		// if not in the cache, it's either on disk or needs to be downloaded
		if (bitmap == null)		
		{			
			FileCacheHelper fileCacheHelper = CoreApplication.getFileCacheHelper();
			File file = null;
			
			synchronized (fileCacheHelper)
			{
				try 
				{
					// On an encoding error the file stays null and the caller falls through to a
					// download.
					file = fileCacheHelper.getFile(url);
				} 
				catch (UnsupportedEncodingException e) 
				{				
					CoreApplication.getVvmLogger().e(VvmLogType.APPLICATION, LOGTAG, e.getMessage());
				}
			}
						
			if (file != null && file.exists()) // not in memeory, but exists on disk so let's use it
			{				
				// Decoding from disk happens on the caller's thread, which is the UI thread for
				// the loadAsyncImage and loadListViewImage calls.
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
								
				synchronized (cacheHelper)
				{
					cacheHelper.put(url, bitmap);
				}
					
				CoreApplication.getVvmLogger().v(VvmLogType.APPLICATION, LOGTAG, "Using disk cache for " + url);
			}
		}
		else
		{
			CoreApplication.getVvmLogger().v(VvmLogType.APPLICATION, LOGTAG, "Using soft cache for " + url);
		}
		
		return bitmap;
	}
	
	// convenience method to handle creating the HttpClient (if necessary) and to fetch an image inputstream
	private static InputStream fetchImageInputStream(String url)
	{
		InputStream inputStream = null;
		HttpResponse response;
		
		// The client is built once and shared by every load. The "http" scheme on port 80 and
		// "https" on 443 are registered; other schemes throw inside execute, which yields null.
		if (httpClient == null)
		{
			HttpParams httpParams = new BasicHttpParams();
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
				
			// The thread-safe connection manager lets the pool thread and the per-call threads
			// share one client.
			ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
			httpClient = new DefaultHttpClient(cm, httpParams);
		}
		
		try
		{
			HttpGet httpRequest = new HttpGet(url);
					
			response = httpClient.execute(httpRequest);		
			
			if (response != null)
			{
				// The content stream is returned whatever the HTTP status is. An error body then
				// fails to decode and yields null.
				inputStream = response.getEntity().getContent();
			}
		}
		catch (Exception e)
		{
			CoreApplication.getVvmLogger().e(VvmLogType.APPLICATION, LOGTAG, e.getMessage());
		}
				
		return inputStream;
	}
	
	private static void initThreadPool()
    {
        if (threadPool == null)
            threadPool = Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
    }
}
