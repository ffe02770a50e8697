/*
 * Stand-in for the company's Redis client library (com.dranedor.retargeting.redis), which no
 * registry serves: only what the DMP producer calls.
 */
package com.dranedor.retargeting.redis;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Instant;

/**
 * Reads one device's hash. The layout, shared with the writer: key = typeAndDeviceId, field
 * "audiences" = the audience ids comma-separated, field "r.&lt;audienceId&gt;" = that audience's
 * recency in epoch milliseconds, field "optout" = the opt-out type's name.
 */
public class DeviceDataBinaryParser {
    public static final String AUDIENCES_FIELD = "audiences";
    public static final String RECENCY_FIELD_PREFIX = "r.";
    public static final String OPTOUT_FIELD = "optout";

    /**
     * Parses the raw HGETALL reply of one device; an empty hash gives null.
     */
    public DeviceData parse(Map<byte[], byte[]> hash) {
        if (hash.isEmpty()) {
            return null;
        }
        Map<String, String> fields = new HashMap<String, String>();
        for (Map.Entry<byte[], byte[]> e : hash.entrySet()) {
            fields.put(new String(e.getKey(), StandardCharsets.UTF_8), new String(e.getValue(), StandardCharsets.UTF_8));
        }

        Set<Long> audienceIds = new LinkedHashSet<Long>();
        Map<Long, Instant> recencyByAudience = new HashMap<Long, Instant>();
        for (String id : StringUtils.split(StringUtils.defaultString(fields.get(AUDIENCES_FIELD)), ',')) {
            Long audienceId = Long.valueOf(id);
            audienceIds.add(audienceId);
            String recency = fields.get(RECENCY_FIELD_PREFIX + audienceId);
            recencyByAudience.put(audienceId, recency == null ? null : new Instant(Long.parseLong(recency)));
        }
        return new DeviceData(audienceIds, recencyByAudience, fields.get(OPTOUT_FIELD));
    }
}
