/*
 * Caches the return values of interface calls whose MDP method config turns caching on, keyed by
 * the invoked method and its argument values. invoke looks the key up before proceeding and stores
 * the result afterwards, with an expiry of now plus the configured TTL; a read that finds an
 * expired entry drops it. init starts a single-thread scheduler that sweeps expired entries every
 * 300 seconds and destroy shuts it down, so init must run before destroy.
 */
package com.dalvonor.mdp.advice.reference;

import com.dalvonor.mdp.advice.AdviceLifecycle;
import com.dalvonor.mdp.annotation.parser.MdpMethodConfig;
import com.dalvonor.mdp.annotation.parser.MdpMethodParser;
import com.dalvonor.mdp.annotation.parser.MdpServiceConfig;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MdpCacheAdvice implements MethodInterceptor, AdviceLifecycle {

    private final Logger logger = LoggerFactory.getLogger(MdpCacheAdvice.class);

    /* seconds */
    private static final long CLEAR_EXPIRED_RATE = 300;

    /**
     * Shared by all threads calling invoke. Lookups find stored keys because CacheKey equality
     * ignores the expiry time.
     */
    private final Map<CacheKey, CacheValue> cache = new ConcurrentHashMap<MdpCacheAdvice.CacheKey, MdpCacheAdvice.CacheValue>();

    private ScheduledExecutorService scheduler = null;

    public Object invoke(MethodInvocation invocation) throws Throwable {
        Class<?> mdpInterface = invocation.getMethod().getDeclaringClass();
        MdpServiceConfig mdpServiceConfig = MdpMethodParser.getMdpServiceConfig(mdpInterface);
        MdpMethodConfig mdpMethodConfig = mdpServiceConfig == null ? null : mdpServiceConfig.get(invocation.getMethod());
        // Methods without a config, such as Object's toString, are passed straight on.
        if (mdpMethodConfig == null) {
            return invocation.proceed();
        }

        Object result = null;
        if (mdpMethodConfig.isCache()) {
            result = get(invocation);
            // A cached null cannot be told apart from a miss, so a method that returns null runs
            // on every call and is stored again each time.
            if (result != null) {
                return result;
            }
        }

        result = invocation.proceed();

        if (mdpMethodConfig.isCache()) {
            set(invocation, result, mdpMethodConfig.getCacheTtl());
        }

        return result;
    }

    private Object get(MethodInvocation invocation) {
        CacheKey key = new CacheKey(invocation);
        CacheValue cacheValue = cache.get(key);
        // The test is strict greater-than, so an entry is still served at exactly its expiry
        // millisecond.
        if (cacheValue != null && System.currentTimeMillis() > cacheValue.expiredTime) {
            cache.remove(key);
            // Clearing the value makes this read return null even though cacheValue itself is not
            // null.
            cacheValue.value = null;
        }
        return cacheValue == null ? null : cacheValue.value;
    }

    private void set(MethodInvocation invocation, Object value, long ttl) {
        // The TTL is added to System.currentTimeMillis, so it is in milliseconds: an entry stored
        // at time T with a TTL of 5000 is served until T+5000.
        long expiredTime = System.currentTimeMillis() + ttl;
        cache.put(new CacheKey(invocation, expiredTime), new CacheValue(value, expiredTime));
    }

    private void clearExpiredCache() {
        if (cache.isEmpty()) {
            return;
        }
        int count = 0;
        // ConcurrentHashMap iteration allows removal during the loop and may or may not see
        // entries added meanwhile. Expiry here is read from the key, not from the value.
        for (CacheKey key : cache.keySet()) {
            if (key.expiredTime < System.currentTimeMillis()) {
                cache.remove(key);
                count++;
            }
        }
        logger.info("clear {} expired cache entries", count);
    }

    @Override
    public void init() {
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // The first sweep runs 300 seconds after init and then every 300 seconds on the one
        // scheduler thread.
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                clearExpiredCache();
            }
        }, CLEAR_EXPIRED_RATE, CLEAR_EXPIRED_RATE, TimeUnit.SECONDS);
    }

    @Override
    public void destroy() {
        // Stops further sweeps; entries already in the cache are left in place.
        scheduler.shutdown();
    }

    /**
     * The method, with its declaring interface and parameter types, and the argument values form
     * the key, so same-named methods of two services do not share entries.
     */
    private static class CacheKey {
        String methodName;
        Object[] arguments;
        long expiredTime;

        public CacheKey(MethodInvocation invocation) {
            this.methodName = invocation.getMethod().toString();
            this.arguments = invocation.getArguments();
        }

        public CacheKey(MethodInvocation invocation, long expiredTime) {
            this(invocation);
            this.expiredTime = expiredTime;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + Arrays.hashCode(arguments);
            result = prime * result + ((methodName == null) ? 0 : methodName.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            CacheKey other = (CacheKey) obj;
            // Arrays.equals compares arguments one by one with their own equals, so an array
            // passed as an argument matches only the same array object.
            if (!Arrays.equals(arguments, other.arguments))
                return false;
            if (methodName == null) {
                if (other.methodName != null)
                    return false;
            } else if (!methodName.equals(other.methodName))
                return false;
            return true;
        }
    }

    /**
     * get checks this expiredTime, and it nulls the value when it finds the entry expired.
     */
    private static class CacheValue {
        Object value;
        long expiredTime;

        public CacheValue(Object value, long expiredTime) {
            this.value = value;
            this.expiredTime = expiredTime;
        }
    }
}
