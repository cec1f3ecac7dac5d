/*
 * Caches data per key in a WeakHashMap, so an entry drops out once its key is no longer referenced
 * elsewhere. On a miss, get calls the optional converter and stores a non-null result. As a
 * ComponentCallbacks it empties the cache on low memory and ignores configuration changes.
 */
package com.cylatra.util;

import android.content.ComponentCallbacks;
import android.content.res.Configuration;

import java.util.Map;
import java.util.WeakHashMap;

import org.jetbrains.annotations.Nullable;

public class WeakLinkCache<Key, Data> implements ComponentCallbacks {

    private final Map<Key, Data> cache = new WeakHashMap<Key, Data>();

    @Nullable
    private final Converter<Key, Data> converter;

    public WeakLinkCache() {
        converter = null;
    }

    public WeakLinkCache(Converter<Key, Data> converter) {
        this.converter = converter;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
    }

    @Override
    public void onLowMemory() {
        synchronized (cache) {
            cache.clear();
        }
    }

    @Nullable
    public Data get(Key source) {
        Data data;
        synchronized (cache) {
            data = cache.get(source);
        }
        // The converter runs outside the lock, so two threads missing the same key may both
        // convert it, and the later put wins.
        if (data == null && converter != null) {
            data = converter.convert(source);
            if (data != null) {
                put(source, data);
            }
        }
        return data;
    }

    public void put(Key key, Data value) {
        synchronized (cache) {
            cache.put(key, value);
        }
    }

}
