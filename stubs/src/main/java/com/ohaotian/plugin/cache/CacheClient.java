/*
 * Stand-in (替身) for the host app's cache client: the real CacheClient comes with the host and no registry serves it.
 * Only the members the plug-in calls; entries are kept in memory and expire after the given seconds.
 */
package com.ohaotian.plugin.cache;

import cn.hutool.cache.CacheUtil;
import cn.hutool.cache.impl.TimedCache;

public class CacheClient {

    private final TimedCache<String, Object> cache = CacheUtil.newTimedCache(0);

    public Object get(String key) {
        return cache.get(key, false);
    }

    public void set(String key, Object value, int expireSeconds) {
        cache.put(key, value, expireSeconds * 1000L);
    }
}
