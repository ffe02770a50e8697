/*
 * Turns a JSON array of [segmentId, unixSeconds] pairs into a map from segment id to Instant.
 */
package com.dranedor.tasks.dmp;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Instant;

public class SegmentRecencyParser {
    ObjectMapper mapper =   new ObjectMapper();
    /**
     * Blank input gives an immutable empty map, and malformed JSON throws from Jackson as an
     * IOException. Pairs not of length two are skipped, and a repeated id keeps the later pair's
     * time.
     */
    public Map<Long, Instant> parse(String recency) throws IOException {
        Map<Long, Instant> map ;
        if (StringUtils.isBlank(recency)) {
            return Collections.emptyMap();
        }
        long[][] array = mapper.readValue(recency, long[][].class);
        map = new HashMap<Long, Instant>();
        for (long[] pair : array) {
            if (pair.length == 2) {
                long segmentId = pair[0];
                // recency is in unix time
                long unixTime = pair[1];
                Instant lastSeen;
                // A zero time is read as now; otherwise seconds become milliseconds, e.g. 100
                // gives 100,000 ms.
                if (unixTime == 0) {
                    lastSeen = new Instant();
                } else {
                    lastSeen = new Instant(unixTime * 1000);
                }
                map.put(segmentId, lastSeen);
            }       
        }
        return map;
    }
}
