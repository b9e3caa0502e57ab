/*
 * Maps each image URL to one file in the context's cache directory and writes bitmaps there as
 * PNG.
 */
package com.dalbebex.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Disk cache of images in the application's cache folder, one PNG file per URL.
 */
public class FileCacheHelper {

	private final File mCacheDir;

	public FileCacheHelper(Context context) {
		mCacheDir = context.getCacheDir();
	}

	public File getFile(String url) throws UnsupportedEncodingException {
		return new File(mCacheDir, URLEncoder.encode(url, "UTF-8"));
	}

	public void saveFile(String url, Bitmap bitmap) throws IOException {
		FileOutputStream out = new FileOutputStream(getFile(url));
		try {
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
