/*
 * Stand-in for the company's Redis client library (com.dranedor.retargeting.redis), which no
 * registry serves: only what the DMP producer calls.
 */
package com.dranedor.retargeting.redis;

import java.util.Map;
import java.util.Set;

import org.joda.time.Instant;

/**
 * One device's data as stored in Redis.
 */
public class DeviceData {
    private final Set<Long> audienceIds;
    private final Map<Long, Instant> recencyByAudience;
    private final String optOut;

    public DeviceData(Set<Long> audienceIds, Map<Long, Instant> recencyByAudience, String optOut) {
        this.audienceIds = audienceIds;
        this.recencyByAudience = recencyByAudience;
        this.optOut = optOut;
    }

    public Set<Long> getAudienceIds() {
        return audienceIds;
    }

    /**
     * Every audience of the device; one without a recency maps to null.
     */
    public Map<Long, Instant> getRecencyByAudience() {
        return recencyByAudience;
    }

    /**
     * The opt-out type's name, or null when the device has none.
     */
    public String getOptOut() {
        return optOut;
    }
}
