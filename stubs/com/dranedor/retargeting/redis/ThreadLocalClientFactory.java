/*
 * Stand-in for the company's Redis client library (com.dranedor.retargeting.redis), which no
 * registry serves: only what the DMP producer calls.
 */
package com.dranedor.retargeting.redis;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Protocol;

/**
 * One connection per thread on Redis's default port; a closed one reconnects on its next command.
 */
public class ThreadLocalClientFactory implements ClientFactory {
    private final ThreadLocal<Jedis> jedisByThread;

    public ThreadLocalClientFactory(String redisHost) {
        jedisByThread = ThreadLocal.withInitial(() -> new Jedis(redisHost, Protocol.DEFAULT_PORT));
    }

    @Override
    public Jedis getJedis() {
        return jedisByThread.get();
    }
}
