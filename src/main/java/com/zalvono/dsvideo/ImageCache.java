/*
 * Keeps bitmaps in a process-wide singleton map keyed by string, each stamped with the time it was
 * last stored or read. addBitmap stores a bitmap and, when memory use passes 70% of the maximum
 * heap, calls freeCache. freeCache evicts the oldest entries until about half of the cached bitmap
 * bytes are gone. getBitmap refreshes the stamp on each hit, so recently used images stay in the
 * cache longer. cleanCache drops every entry at once.
 */
package com.zalvono.dsvideo;

import android.graphics.Bitmap;
import android.os.Debug;
import android.util.Pair;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class ImageCache {
    private static ImageCache instance;

    /**
     * Only the starting HashMap capacity; nothing limits the number of entries to it.
     */
    private static final int CACHE_CAPACITY = 50;

    private Map<String, Pair<Bitmap, Long>> mBitmapCache = null;

    /**
     * Set just before freeCache runs from addBitmap and cleared at its end, so addBitmap does not
     * start another eviction while the flag is set.
     */
    private boolean isCleanCache = false;

    private ImageCache() {
        mBitmapCache = Collections.synchronizedMap(new HashMap<>(CACHE_CAPACITY));
    }

    /**
     * Lazy creation with a second null test inside the lock, so two threads that pass the first
     * test do not each build an instance.
     */
    public static ImageCache getInstance() {
        if (instance == null) {
            synchronized (ImageCache.class) {
                if (instance == null)
                    instance = new ImageCache();
            }
        }

        return instance;
    }

    public void cleanCache() {
        synchronized(this.mBitmapCache) {
            mBitmapCache.clear();
        }
        System.gc();
    }

    public void addBitmap(String key, Bitmap bitmap) {
        if(bitmap == null) {
            return;
        }
        mBitmapCache.put(key, new Pair<>(bitmap, System.currentTimeMillis()));

        if(getFillRatio() > (double)0.7 && !isCleanCache) {
            isCleanCache = true;
            freeCache();
        }
    }

    public Bitmap getBitmap(String key) {
        Pair<Bitmap, Long> pair = mBitmapCache.get(key);

        Bitmap ret = null;
        // A recycled bitmap counts as a miss but stays in the map.
        if(pair != null && (pair.first != null && !pair.first.isRecycled())) {
            ret = pair.first;
        }

        /* put one more time to update the time stamp */
        if(ret != null) {
            // Putting the pair again replaces it, so the key gets the current time as its stamp.
            mBitmapCache.put(key, new Pair<>(ret, System.currentTimeMillis()));
        }

        return ret;
    }

    public double getFillRatio() {
        double result = 0;
        long maxMemory = Runtime.getRuntime().maxMemory();

        // the larger of Java heap and native heap usage, relative to the maximum heap size
        long jMemoryUsage = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        long nMemoryUsage = Debug.getNativeHeapAllocatedSize();

        // Example: 30 MB of Java heap used, 40 MB native and a 64 MB maximum give 40/64 = 0.625,
        // under the 0.7 threshold in addBitmap.
        long memoryUsage = jMemoryUsage > nMemoryUsage ? jMemoryUsage : nMemoryUsage;

        result = (double) memoryUsage/(double) maxMemory;

        return result;
    }

    public void freeCache() {
        // Maps stamp to key with the oldest first; entries that share the same millisecond stamp
        // leave only one key here.
        TreeMap<Long, String> sortedMap = new TreeMap<>();
        synchronized (mBitmapCache) {
            int memoryUsage = 0;
            for (String key : mBitmapCache.keySet()) {
                Pair<Bitmap, Long> pair = mBitmapCache.get(key);
                sortedMap.put(pair.second, key);
                // Bytes per bitmap are row bytes times height; for example, 4000 row bytes and a
                // height of 500 count 2,000,000.
                memoryUsage += pair.first.getRowBytes() * pair.first.getHeight();
            }

            // drop the oldest entries until half of the used memory is released
            memoryUsage = memoryUsage / 2;

            Bitmap bitmap;
            Iterator<Map.Entry<Long, String>> itr = sortedMap.entrySet().iterator();
            // Example: 10 MB cached gives a 5 MB target; entries are removed oldest first until
            // the freed total reaches it, so the last removal may go past it.
            while (memoryUsage > 0 && itr.hasNext()) {
                Map.Entry<Long, String> entry = itr.next();
                String imageURL = entry.getValue();

                bitmap = mBitmapCache.get(imageURL).first;
                mBitmapCache.remove(imageURL);

                memoryUsage -= bitmap.getRowBytes() * bitmap.getHeight();
            }
        }
        isCleanCache = false;
        System.gc();
    }

}
