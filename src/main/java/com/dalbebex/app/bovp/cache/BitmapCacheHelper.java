/*
 * Keeps decoded bitmaps for the whole process. getInstance hands out one instance bound to the
 * application context. add puts a bitmap in the memory LRU and writes it once per key to the
 * FileCacheHelper store, while readers try getFromMemoryCache and then getFromDiskCache, which
 * decodes the file again on every call.
 */
package com.dalbebex.app.bovp.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.dalbebex.util.FileCacheHelper;

import java.io.File;

/**
 * One cache of decoded bitmaps for the app: a memory cache of a few megabytes in front of the
 * disk cache.
 */
public class BitmapCacheHelper {

	private static BitmapCacheHelper sInstance;

	/**
	 * The limit is 4 × 1024 × 1024 = 4,194,304, counted in bytes through getByteCount. A 512 × 512
	 * ARGB_8888 bitmap is 1 MiB, so four fit before the least recently used one is evicted.
	 */
	private final LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};
	private final FileCacheHelper mDiskCache;

	private BitmapCacheHelper(Context context) {
		mDiskCache = new FileCacheHelper(context);
	}

	public static synchronized BitmapCacheHelper getInstance(Context context) {
		if (sInstance == null) {
			// Holding the application context keeps the singleton from pinning an activity.
			sInstance = new BitmapCacheHelper(context.getApplicationContext());
		}
		return sInstance;
	}

	/**
	 * Keeps the bitmap in memory and on disk; a null key or bitmap is ignored. A bitmap already on
	 * disk (ImageProcessorTask adds what it read from there) is not written again.
	 */
	public void add(String key, Bitmap bitmap) {
		if (key == null || bitmap == null) {
			return;
		}
		mMemoryCache.put(key, bitmap);
		// A disk failure is printed and swallowed, and the memory copy stays in place.
		try {
			if (!mDiskCache.getFile(key).exists()) {
				mDiskCache.saveFile(key, bitmap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Bitmap getFromMemoryCache(String key) {
		return key == null ? null : mMemoryCache.get(key);
	}

	public Bitmap getFromDiskCache(String key) {
		if (key == null) {
			return null;
		}
		try {
			File file = mDiskCache.getFile(key);
			// A missing file or any exception gives null, and decodeFile can also return null for
			// a file it cannot read.
			return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
		} catch (Exception e) {
			return null;
		}
	}
}
