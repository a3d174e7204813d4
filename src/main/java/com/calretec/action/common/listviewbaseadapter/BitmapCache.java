/*
 * Keeps decoded bitmaps in memory for Volley's ImageLoader, keyed by URL, in an LRU cache whose
 * limit is counted in bytes. The cache field is static, so all instances share one cache, and each
 * construction replaces it with a new empty one.
 */
package com.calretec.action.common.listviewbaseadapter;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapCache implements ImageLoader.ImageCache {
	private static LruCache<String, Bitmap> cache;
	
	public BitmapCache() {
		// The limit is half the VM heap ceiling, e.g. a 256 MB maximum gives 128 MB. sizeOf
		// reports bytes, so both sides use the same unit.
		int maxMemory = (int)Runtime.getRuntime().maxMemory();
		int maxSize = maxMemory/2;
		
		cache = new LruCache<String, Bitmap>(maxSize) {

			@Override
			protected int sizeOf(String key, Bitmap value) {
				return bitmapSize(key, value);
			}
			
			// Bytes per row times row count gives the pixel buffer size, e.g. 100x100 ARGB_8888 is
			// 400 x 100 = 40000 bytes.
			protected int bitmapSize(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	@Override
	public Bitmap getBitmap(String url) {
		return cache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		// A URL that is already cached is skipped, so the first bitmap stored for a URL stays
		// until it is evicted.
		if(getBitmap(url) == null) {
			cache.put(url, bitmap);
		}
	}

}
