package com.ohaotian.plugin.cache;

import cn.hutool.cache.CacheUtil;
import cn.hutool.cache.impl.TimedCache;

/**
 * 宿主应用缓存客户端的替身（stand-in）：真正的 CacheClient 由宿主应用提供，没有仓库发布它。
 * 只有插件调用的成员，条目保存在内存中，到期后失效。
 */
public class CacheClient {

    private final TimedCache<String, Object> cache = CacheUtil.newTimedCache(0);

    public Object get(String key) {
        return cache.get(key, false);
    }

    public void set(String key, Object value, int expireSeconds) {
        cache.put(key, value, expireSeconds * 1000L);
    }
}
