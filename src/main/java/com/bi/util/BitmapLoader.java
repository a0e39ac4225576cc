/*
 * Loads bitmaps by key through three tiers: a memory LRU cache answered at once, a single disk
 * thread, and a fixed pool of server threads that download to disk and then read the file back. A
 * cache miss returns null and reports the bitmap later through PendingResult, once it is found on
 * disk or downloaded. downloadList holds the callbacks for each running download, so repeated
 * requests for the same key join that download instead of starting another.
 */
package com.bi.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.Executors;

public class BitmapLoader<K> {

	private final LruCache<Object, Bitmap> cache;

	private final TaskExecutor diskExecutor;
	private final TaskExecutor serverExecutor;
	
	/**
	 * A key is in this map only from the start of its server task until that task completes.
	 */
	private HashMap<Object, LinkedList<PendingResult>> downloadList = new HashMap<Object, LinkedList<PendingResult>>();

	private Loader<K> loader;
	
	/**
	 * 
	 * @param loader
	 * @param memCacheSizeKb in Kilobytes
	 * @param nServerThread num of thread to do for concurrent loading from server
	 */
	public BitmapLoader(Loader<K> loader, int memCacheSizeKb, int nServerThread) {
		this.loader = loader;
		this.cache = new BitmapLruCache<Object>(memCacheSizeKb);
		this.diskExecutor = new TaskExecutor(Executors.newSingleThreadExecutor());
		this.serverExecutor = new TaskExecutor(Executors.newFixedThreadPool(nServerThread));
	}

	/**
	 * A cache hit returns the bitmap and never calls back; a miss returns null and starts the disk
	 * lookup; a null key returns null with no callback.
	 */
	public Bitmap load(K key, final PendingResult pendingLoadCallback) {
		final Bitmap result;
		if(key == null){
			result = null;
		} else {
			result = cache.get(key);
			if (result == null) {
				loadFromDisk(key, pendingLoadCallback);
			}
		}
		return result;
	}

	private void loadFromDisk(final K identifier, final PendingResult pendingLoadCallback) {
		
		// A key that is already downloading skips the disk read and waits for that download.
		if (joinRunningDownload(identifier, pendingLoadCallback)) {
			return;
		}
		
		diskExecutor.execute(new TaskExecutor.Task() {
			private Bitmap result;
			@Override public void doInBackground() {
				result = loader.loadFromDisk(identifier);
			}
			@Override public void onPostExecute() {
				// A disk hit notifies only this caller; a miss falls through to the server.
				if (result != null) {
					cache.put(identifier, result);
					pendingLoadCallback.onBitmapLoaded(result);
				} else {
					loadFromServer(identifier, pendingLoadCallback);
				}
			}
		});
	}

	/*
	 * A missing image is downloaded only if there is no currently running download for the same identifier.
	 * Otherwise the callback is queued and notified as soon as that download completes.
	 * 
	 * @return true if joined running download, false otherwise
	 */
	private boolean joinRunningDownload(K identifier, PendingResult pendingLoadCallback) {
		
		LinkedList<PendingResult> callbacks = downloadList.get(identifier);
		
		if (callbacks != null) {
			callbacks.add(pendingLoadCallback);
			return true;
		}
		
		return false;
	}

	private void loadFromServer(final K identifier, final PendingResult pendingLoadCallback) {
		
		if (joinRunningDownload(identifier, pendingLoadCallback)) {
			return;
		}

		final LinkedList<PendingResult> callbacks = new LinkedList<BitmapLoader.PendingResult>();
		callbacks.add(pendingLoadCallback);
		
		downloadList.put(identifier, callbacks);
		
		serverExecutor.execute(new TaskExecutor.Task() {
			private Bitmap result;
			@Override public void doInBackground() {
				loader.loadFromServerToDisk(identifier);
				result = loader.loadFromDisk(identifier);
			}
			@Override public void onPostExecute() {
				if (result != null) {
					cache.put(identifier, result);
					// Every queued caller gets the same bitmap; if the download yields nothing,
					// the entry is removed and the queued callbacks are never called.
					for (PendingResult c : downloadList.remove(identifier)) {
						if (c != null) {
							c.onBitmapLoaded(result);
						}
					}
				} else {
					downloadList.remove(identifier);
				}
			}
		});
	}

	public void purge(final Iterable<K> keys) {
		// Disk deletion runs on the single disk thread, so it comes after any disk reads already
		// queued; the memory entries are removed once it has finished.
		diskExecutor.execute(new TaskExecutor.Task() {
			@Override public void onPostExecute() {
				for(K key : keys){
					cache.remove(key);
				}
			}
			@Override public void doInBackground() {
				loader.deleteFromDisk(keys);
			}
		});
	}

	public void purgeMemory() {
		cache.evictAll();
	}
	
	public interface Loader<T> {
		void loadFromServerToDisk(T identifier);
		Bitmap loadFromDisk(T identifier);
		void deleteFromDisk(Iterable<T> identifiers);
	}
	
	public interface PendingResult {
		void onBitmapLoaded(Bitmap bitmap);
	}
}
