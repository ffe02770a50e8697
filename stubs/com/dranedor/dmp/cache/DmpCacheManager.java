/*
 * Stand-in for the company's DMP cache library (com.dranedor.dmp.cache), which no registry
 * serves: only what the DMP producer calls.
 */
package com.dranedor.dmp.cache;

import static com.dranedor.retargeting.redis.DeviceDataBinaryParser.AUDIENCES_FIELD;
import static com.dranedor.retargeting.redis.DeviceDataBinaryParser.OPTOUT_FIELD;
import static com.dranedor.retargeting.redis.DeviceDataBinaryParser.RECENCY_FIELD_PREFIX;

import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Instant;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

/**
 * Queues device writes on one pipeline, in the layout that DeviceDataBinaryParser reads; nothing
 * reaches Redis before flush.
 */
public class DmpCacheManager {
    private final Jedis jedis;
    private final Pipeline pipeline;

    DmpCacheManager(Jedis jedis) {
        this.jedis = jedis;
        this.pipeline = jedis.pipelined();
    }

    public void setDeviceAudienceIds(String typeAndDeviceId, Set<Long> audienceIds) {
        pipeline.hset(typeAndDeviceId, AUDIENCES_FIELD, StringUtils.join(audienceIds, ','));
    }

    /**
     * A null recency removes the audience's recency field.
     */
    public void setDeviceAudienceRecency(String typeAndDeviceId, Long audienceId, Instant recency) {
        if (recency == null) {
            pipeline.hdel(typeAndDeviceId, RECENCY_FIELD_PREFIX + audienceId);
        } else {
            pipeline.hset(typeAndDeviceId, RECENCY_FIELD_PREFIX + audienceId, String.valueOf(recency.getMillis()));
        }
    }

    public void setOptOut(String typeAndDeviceId, OptOutType optOutType) {
        pipeline.hset(typeAndDeviceId, OPTOUT_FIELD, optOutType.name());
    }

    public void deleteDeviceId(String typeAndDeviceId) {
        pipeline.del(typeAndDeviceId);
    }

    /**
     * Sends the queued writes and closes the connection.
     */
    public void flush() {
        try {
            pipeline.sync();
        } finally {
            jedis.close();
        }
    }
}
