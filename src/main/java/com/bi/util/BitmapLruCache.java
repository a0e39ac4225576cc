/*
 * LRU cache of bitmaps sized in kilobytes: 400 bytes per row times 100 rows counts as 39.
 */
package com.bi.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class BitmapLruCache<K> extends LruCache<K, Bitmap> {

	/**
	 * 
	 * @param maxSize in Kilobytes.
	 */
	public BitmapLruCache(int maxSize) {
		super(maxSize);
	}

	@Override
	protected int sizeOf(K key, Bitmap value) {
		return value.getRowBytes() * value.getHeight() / 1024;
	}
}
