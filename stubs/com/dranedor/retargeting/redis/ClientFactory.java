/*
 * Stand-in for the company's Redis client library (com.dranedor.retargeting.redis), which no
 * registry serves: only what the DMP producer calls.
 */
package com.dranedor.retargeting.redis;

import redis.clients.jedis.Jedis;

/**
 * Hands out Redis connections; callers close what they get.
 */
public interface ClientFactory {
    Jedis getJedis();
}
