/*
 * Resolves, for each requested audience, the latest time any of its cached segments was seen,
 * using a per-segment recency map supplied by the caller. An audience maps to null when the cache
 * reports no segments for it, or when none of its segments has a recency entry.
 */
package com.dranedor.tasks.dmp;

import com.dranedor.tasks.dmp.consumer.AudienceCache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.Instant;

public class AudienceRecencyResolver {
    private static final Logger LOGGER = LogManager.getLogger(AudienceRecencyResolver.class);

    /**
     * Returns an immutable empty map for null audiences; otherwise a mutable map with one entry
     * per audience. For example, segments {1,2} where segment 2 was seen later than segment 1 give
     * segment 2's instant.
     */
    public  Map<Long, Instant> getAudienceRecencyMap(AudienceCache audienceCache, Set<Long> audiences, Map<Long, Instant> recencyBySegment) {
        Map<Long, Instant> recencyByAudience = new HashMap<>();
        if (audiences == null) {
            return Collections.emptyMap();
        }
        for (long audienceId :audiences ) {
            Set<Long> segments = audienceCache.getFpaSegments(audienceId);
            if (segments == null) {
                LOGGER.debug("this is not FPA audience");
                recencyByAudience.put(audienceId, null);
                continue;
            }
            Instant mostRecent = null;
            for( Long segmentId : segments) {
                Instant segRecency = recencyBySegment.get(segmentId);
                if (segRecency == null){
                    continue;
                }
                if (mostRecent == null) {
                    mostRecent = segRecency;
                }
                if (segRecency.isAfter(mostRecent)) {
                    mostRecent = segRecency;
                }
            }
            recencyByAudience.put(audienceId, mostRecent);            
        }
        return recencyByAudience;
    }
}
