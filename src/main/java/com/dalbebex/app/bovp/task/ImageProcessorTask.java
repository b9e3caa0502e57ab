package com.dalbebex.app.bovp.task;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import com.dalbebex.app.bovp.cache.BitmapCacheHelper;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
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

/**
 * This class implements the ability to decode an image's URL in the background (off the UI
 * thread).
 * 
 * The cache key is used to retrieve the image from a cache first. If it is not in the cache, the
 * image is fetched from the network. Static utilities are included to use a single
 * {@link Executor} for all requests, and for defining behavior for retrieving images
 * from a cache. Once fetched, an image is decoded in the background, and then assigned to an
 * {@link ImageView} on the UI thread.
 * 
 */
public class ImageProcessorTask extends AsyncTask<String, Void, Bitmap> {
	
	/** A WeakReference to the ImageView used to show the image */
	private final WeakReference<ImageView> mImageViewReference;
	
	private final HttpClient mHttpClient;
	
	private final BitmapFactory.Options mBitmapFactoryOptions;
	
	private String mImageUrl;
	private String mCacheKey;
	
	/** A reference to the BitmapCacheHelper to cache and reuse images */
	private static BitmapCacheHelper bitmapCacheHelper;
	
	private static Executor mThreadPool;
	static {
		// Every task started through loadImage on API 11 and up shares this pool, so at most 4
		// downloads or decodes run at once and the rest wait in its queue.
		mThreadPool = Executors.newFixedThreadPool(4);
	}
	
	/**
	 * Constructor
	 * 
	 * @param imageView the ImageView to receive the Bitmap
	 */
	public ImageProcessorTask(ImageView imageView) {
		// store the ImageView as a WeakReference
		mImageViewReference = new WeakReference<ImageView>(imageView);
		
		// create an HTTP client with a thread safe connection manager
		HttpParams httpParams = new BasicHttpParams();
		// The "http" scheme on port 80 and "https" on 443 are registered on this per-task client.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		ClientConnectionManager clientConnectionManager =
			new ThreadSafeClientConnManager(httpParams, schemeRegistry);
		
		mHttpClient = new DefaultHttpClient(clientConnectionManager, httpParams);
		mBitmapFactoryOptions = new BitmapFactory.Options();
		// The same options object is used for every decode done by this task's client.
		mBitmapFactoryOptions.inPurgeable = true;
	}
	
	@Override
	protected Bitmap doInBackground(String... args) {
		//get the url and cache key to use
		mImageUrl = args[0];
		mCacheKey = args[1];
		
		//try to get the bitmap from the cache
		Bitmap bitmap = bitmapCacheHelper.getFromDiskCache(mCacheKey);
		
		if (bitmap == null)
			bitmap = decodeBitmap(mImageUrl);
		
		//add the bitmap to the cache
		bitmapCacheHelper.add(mCacheKey, bitmap);
		
		return bitmap;
	}
	
	/**
	 * Once the worker thread is finished processing the image, assign the bitmap
	 * to the {@link ImageView} if this task is still the one bound to it.
	 */
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// A cancelled task never touches the view, even when it finished decoding.
		if (isCancelled())
			bitmap = null;
		
		if (mImageViewReference != null && bitmap != null) {
			//see if this task is still the one attached to the imageview
			ImageView imageView = mImageViewReference.get();
			ImageProcessorTask bitmapWorkerTask = getImageProcessorTask(imageView);
			
			// if this task and the task from the image view
			// are the same, the image can be set
			if (this == bitmapWorkerTask && imageView != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
	
	/**
	 * Set the BitmapCacheHelper to use. This cache handles adding, checking, and
	 * retrieving cached versions of images.
	 * 
	 * It is necessary to run this method before loading images
	 * in order to handle correct background image decoding and caching.
	 * 
	 * @param bitmapCacheHelper 
	 */
	public static void setBitmapCacheHelper(BitmapCacheHelper bitmapCacheHelper) {
		ImageProcessorTask.bitmapCacheHelper = bitmapCacheHelper;
	}
	
	/**
	 * Download an image, and bind it to an {@link ImageView}. The {@link ImageView} is
	 * populated when the download is complete; it is done asynchronously to allow for
	 * caching and downloading.
	 * 
	 * The downloaded image is cached using the {@link BitmapCacheHelper}.
	 * 
	 * @param imageUrl a URL of the image to download
	 * @param imageView the {@link ImageView} to be populated with the image once it has been
	 *        downloaded and decoded.
	 * @param cacheKey key to be used to store the bitmap in the cache and to retrieve it from
	 *        the cache.
	 * @param defaultImage a {@link Bitmap} to be shown in the {@link ImageView} while the image
	 *        is loading, or when the URL is empty
	 */
	@SuppressLint("NewApi")
	public static void loadImage(String imageUrl, ImageView imageView, String cacheKey,
			Bitmap defaultImage) {
		// When a task for the same URL is already bound, this call does nothing and that task
		// keeps running.
		if (cancelImageProcessing(imageUrl, imageView)) {
			
			//if the url is null or just spaces, we set the default image
			if (imageUrl == null || "".equals(imageUrl.trim())) {
				// The blank check comes after the cancellation, so a task still loading an older
				// URL is stopped before the default image is shown.
				imageView.setImageBitmap(defaultImage);
			} else if (bitmapCacheHelper != null && cacheKey != null) {
				Bitmap bitmap = null;
				// A memory cache hit is set synchronously and creates no task. The background task
				// itself checks only the disk cache.
				if ((bitmap = bitmapCacheHelper.getFromMemoryCache(cacheKey)) != null) {
					imageView.setImageBitmap(bitmap);
				} else {
					final ImageProcessorTask task = new ImageProcessorTask(imageView);
					
					final Resources res = imageView.getResources();
					BitmapDrawable downloadedDrawable =
						new AsyncDrawable(res, defaultImage, task);
					// The placeholder must be on the view before the task runs, because
					// onPostExecute and later loadImage calls find the bound task only through
					// this AsyncDrawable.
					imageView.setImageDrawable(downloadedDrawable);
					
					// we need to determine which version of Android is being run to know
					// whether the thread pool executor can be used for processing asynchronous
					// tasks.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						task.executeOnExecutor(mThreadPool, imageUrl, cacheKey);
					} else {
						task.execute(imageUrl, cacheKey);
					}
				}
			}
		}
	}
	
	private Bitmap decodeBitmap(String url) {
		Bitmap bitmap = null;
		InputStream in = null;
		
		// Cancellation is checked before the request and again before decoding, so a task
		// cancelled while waiting on the network skips the decode.
		if (!isCancelled()) {
			try {
				HttpGet httpGet = new HttpGet(url);
				HttpResponse response = mHttpClient.execute(httpGet);
				if (response != null) {
					in = response.getEntity().getContent();
				}
			} catch (Exception ex) {
				
			}
			
			if (!isCancelled()) {
				bitmap = BitmapFactory.decodeStream(in, null, mBitmapFactoryOptions);
			}
		}
		
		// The task's client serves this one download, so its connection is released here.
		mHttpClient.getConnectionManager().shutdown();
		return bitmap;
	}
	
	/**
	 * Cancel any pending worker task associated with the view
	 * 
	 * Attempt to cancel any current instance of {@link ImageProcessorTask} that is currently
	 * being executed for a different URL. This is used during binding of an {@link ImageView}.
	 * 
	 * @param url the URL of the current image to download
	 * @param imageView the view to which the image is about to be populated. 
	 * @return false if a task for the same URL is already bound to the view, true otherwise.
	 */
	private static boolean cancelImageProcessing(String url, ImageView imageView) {
		final ImageProcessorTask currentImageProcessorTask = getImageProcessorTask(imageView);
		if (currentImageProcessorTask != null) {
			// mImageUrl is assigned only when doInBackground starts, so a task still waiting in
			// the pool compares as a null URL here. A null URL matches only a task whose URL is
			// also null.
			if (url == null ? currentImageProcessorTask.mImageUrl != null
					: !url.equals(currentImageProcessorTask.mImageUrl))
				currentImageProcessorTask.cancel(true);
			else
				return false;
		}
		
		return true;
	}
	
	/**
	 * Get the {@link ImageProcessorTask} associated with a view, if the view itself has one.
	 * 
	 * @param imageView the {@link ImageView} from which the {@link ImageProcessorTask} is retrieved.
	 * @return the {@link ImageProcessorTask} associated with the view, if any.
	 */
	private static ImageProcessorTask getImageProcessorTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			// Only placeholders carry a task. Once the real bitmap is set, the view reports no
			// task.
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable)drawable;
				return asyncDrawable.getImageProcessorTask();
			}
		}
		
		return null;
	}
	
	/** A placeholder drawable that keeps a weak reference to the task loading the image */
	static class AsyncDrawable extends BitmapDrawable {
		/**
		 * The weak reference keeps the placeholder from holding the task alive, so get() can
		 * return null.
		 */
		private final WeakReference<ImageProcessorTask> mImageProcessorTaskReference;
		
		public AsyncDrawable(Resources res, Bitmap bitmap,
				ImageProcessorTask imageProcessorTask) {
			super(res, bitmap);
			mImageProcessorTaskReference =
				new WeakReference<ImageProcessorTask>(imageProcessorTask);
		}
		
		public ImageProcessorTask getImageProcessorTask() {
			return mImageProcessorTaskReference.get();
		}
	}

}
