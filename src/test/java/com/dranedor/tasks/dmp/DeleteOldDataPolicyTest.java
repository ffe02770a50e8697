/*
 * Checks the weekly cleanup on a local Redis that it wipes first. Three devices are written: one
 * with a 40-day-old recency, one with a current recency and one with no recency. A 30-day cleanup
 * must then report exactly one deletion and remove only the old device.
 */
package com.dranedor.tasks.dmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dranedor.dmp.cache.DmpCacheManager;
import com.dranedor.dmp.cache.DmpCacheManagerFactory;
import com.dranedor.retargeting.redis.SimpleClientFactory;

import java.util.Collections;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * The weekly old-data cleanup on the local Redis, which it empties.
 */
public class DeleteOldDataPolicyTest {

    @Test
    public void deletesOldDevicesKeepsRecentOnesAndExpiresThoseWithoutRecency() throws Exception {
        SimpleClientFactory factory = new SimpleClientFactory("localhost", 6379);
        try (Jedis jedis = factory.getJedis()) {
            jedis.flushAll();
            DmpCacheManager cache = new DmpCacheManagerFactory(factory).get();
            cache.setDeviceAudienceIds("1.old", Collections.singleton(1L));
            cache.setDeviceAudienceRecency("1.old", 1L, new Instant().minus(Duration.standardDays(40)));
            cache.setDeviceAudienceIds("1.recent", Collections.singleton(1L));
            cache.setDeviceAudienceRecency("1.recent", 1L, new Instant());
            cache.setDeviceAudienceIds("1.none", Collections.singleton(2L));
            // The manager only queues writes on its pipeline, and flush sends them and closes its
            // own connection, so the checks below use the separate jedis connection.
            cache.flush();
            // The temporary expiry lets the TTL check show that the cleanup cleared expiry on a
            // device with recent data.
            jedis.expire("1.recent", 100);

            assertEquals(1, new DeleteOldDataPolicy(factory, 30).deleteOldEntries());

            assertFalse(jedis.exists("1.old"));
            assertEquals(-1L, (long) jedis.ttl("1.recent"));
            // A TTL of -1 means the key has no expiry. A device without recency must get an expiry
            // above 29 days, that is above 2,505,600 seconds.
            assertTrue(jedis.ttl("1.none") > Duration.standardDays(29).getStandardSeconds());
        }
    }
}
