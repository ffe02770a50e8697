/*
 * Runs the opt-out task on a wiped local Redis with four events and checks the opt-out field each
 * device hash ends up with.
 */
package com.dranedor.tasks.dmp.batch.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dranedor.dmp.cache.DmpCacheManagerFactory;
import com.dranedor.retargeting.redis.SimpleClientFactory;
import com.dranedor.tasks.dmp.domain.DeviceOptOutEvent;

import java.util.Arrays;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * On the local Redis, which it empties.
 */
public class OptOutTaskTest {

    @Test
    public void mapsTypesToGlobalAndWeveAndWritesNothingForUnknown() throws Exception {
        SimpleClientFactory factory = new SimpleClientFactory("localhost", 6379);
        try (Jedis jedis = factory.getJedis()) {
            jedis.flushAll();
            // Type 1 must map to global and types 2 and 16385 to weve. Type 7 must write nothing,
            // so the key of device 1.d must not exist afterwards.
            new OptOutTask(Arrays.asList(new DeviceOptOutEvent("1.a", 1), new DeviceOptOutEvent("1.b", 2),
                    new DeviceOptOutEvent("1.c", 16385), new DeviceOptOutEvent("1.d", 7)),
                    new DmpCacheManagerFactory(factory)).call();

            assertEquals("global", jedis.hget("1.a", "optout"));
            assertEquals("weve", jedis.hget("1.b", "optout"));
            assertEquals("weve", jedis.hget("1.c", "optout"));
            assertFalse(jedis.exists("1.d"));
        }
    }
}
