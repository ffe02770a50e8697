/*
 * Stand-in for the company's Redis client library (com.dranedor.retargeting.redis), which no
 * registry serves: only what the DMP producer calls.
 */
package com.dranedor.retargeting.redis;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.nio.charset.StandardCharsets;

import redis.clients.jedis.Jedis;

/**
 * Reads one device's data from Redis as JSON.
 */
public class DeviceDataRedisReader {
    private final ClientFactory factory;
    private final DeviceDataBinaryParser parser = new DeviceDataBinaryParser();
    private final ObjectMapper mapper = new ObjectMapper().registerModule(new JodaModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

    public DeviceDataRedisReader(ClientFactory factory) {
        this.factory = factory;
    }

    /**
     * The device's audiences, recency by audience and opt-out; "null" for an unknown device.
     */
    public String getDataAsJson(String typeAndDeviceId) throws JsonProcessingException {
        try (Jedis jedis = factory.getJedis()) {
            DeviceData data = parser.parse(jedis.hgetAll(typeAndDeviceId.getBytes(StandardCharsets.UTF_8)));
            return mapper.writeValueAsString(data);
        }
    }
}
