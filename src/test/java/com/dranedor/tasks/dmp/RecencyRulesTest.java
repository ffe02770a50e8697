/*
 * Covers two rules for recency: picking each audience's recency from its segments, and parsing the
 * stored string of segment and time pairs.
 */
package com.dranedor.tasks.dmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dranedor.tasks.dmp.consumer.AudienceCacheImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.joda.time.Instant;
import org.junit.Test;

public class RecencyRulesTest {

    @Test
    public void resolverTakesNewestFirstPartyRecencyAndNullWhenNone() {
        AudienceCacheImpl cache = new AudienceCacheImpl();
        cache.addCampaignTargettedSegment(300L, 1L, false);
        cache.addCampaignTargettedSegment(301L, 1L, false);
        cache.addCampaignTargettedSegment(302L, 2L, false);
        cache.addAttributeIdAndDmpSegmentId(9L, 100L);
        cache.addCampaignTargettedSegment(100L, 3L, true);
        // Audience 1 has segments 300 and 301 at 2000 and 5000 ms, so the newest, 5000, must win.
        // Segment 302 of audience 2 has no entry. DMP audience 3 must come out null even though
        // its segment 100 has a time.
        Map<Long, Instant> bySegment = new HashMap<>();
        bySegment.put(300L, new Instant(2000));
        bySegment.put(301L, new Instant(5000));
        bySegment.put(100L, new Instant(9000));

        Map<Long, Instant> byAudience = new AudienceRecencyResolver().getAudienceRecencyMap(cache,
                new HashSet<>(Arrays.asList(1L, 2L, 3L)), bySegment);

        assertEquals(new Instant(5000), byAudience.get(1L));
        // An audience without a recency must still be a key, with a null value.
        assertTrue(byAudience.containsKey(2L) && byAudience.get(2L) == null);
        assertTrue(byAudience.containsKey(3L) && byAudience.get(3L) == null);
    }

    @Test
    public void parserReadsSecondPairsZeroAsNowAndBlankAsEmpty() throws Exception {
        SegmentRecencyParser parser = new SegmentRecencyParser();
        long before = System.currentTimeMillis();

        // Pairs are [segment, seconds], so 1000 becomes 1,000,000 ms and 0 becomes the parse time.
        // The one-element [12] is dropped, leaving two entries, and a blank string gives an empty
        // map.
        Map<Long, Instant> map = parser.parse("[[10,1000],[11,0],[12]]");

        assertEquals(new Instant(1000000), map.get(10L));
        assertTrue(map.get(11L).getMillis() >= before);
        assertEquals(2, map.size());
        assertTrue(parser.parse(" ").isEmpty());
    }
}
