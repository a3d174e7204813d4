// Stand-in for xUtils (com.lidroid.xutils.cache.LruMemoryCache): a memory cache handed on to
// android.util.LruCache.
package com.lidroid.xutils.cache;

import android.util.LruCache;

/**
 * Each entry counts 1 towards maxSize unless a subclass overrides sizeOf.
 */
public class LruMemoryCache<K, V> extends LruCache<K, V> {

    public LruMemoryCache(int maxSize) {
        super(maxSize);
    }
}
