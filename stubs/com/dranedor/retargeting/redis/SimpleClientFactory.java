/*
 * Stand-in for the company's Redis client library (com.dranedor.retargeting.redis), which no
 * registry serves: only what the DMP producer calls.
 */
package com.dranedor.retargeting.redis;

import redis.clients.jedis.Jedis;

/**
 * A new connection on each call.
 */
public class SimpleClientFactory implements ClientFactory {
    private final String host;
    private final int port;

    public SimpleClientFactory(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public Jedis getJedis() {
        return new Jedis(host, port);
    }
}
