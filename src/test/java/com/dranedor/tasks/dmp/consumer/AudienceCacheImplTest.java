/*
 * Tests how the in-memory cache turns a device's segment ids into audiences. A DMP audience needs
 * at least one segment from every one of its attributes. A first-party audience needs any single
 * one of its segments.
 */
package com.dranedor.tasks.dmp.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class AudienceCacheImplTest {

    /** DMP audience 1: attribute 1 {10, 11} AND attribute 2 {20}; first-party audience 2: {30, 31} */
    private static AudienceCacheImpl cache() {
        AudienceCacheImpl cache = new AudienceCacheImpl();
        cache.addAttributeIdAndDmpSegmentId(1L, 10L);
        cache.addAttributeIdAndDmpSegmentId(1L, 11L);
        cache.addAttributeIdAndDmpSegmentId(2L, 20L);
        cache.addCampaignTargettedSegment(10L, 1L, true);
        cache.addCampaignTargettedSegment(11L, 1L, true);
        cache.addCampaignTargettedSegment(20L, 1L, true);
        cache.addCampaignTargettedSegment(30L, 2L, false);
        cache.addCampaignTargettedSegment(31L, 2L, false);
        return cache;
    }

    private static Set<Long> ids(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    @Test
    public void dmpNeedsEveryAttributeAnyOfItsSegmentsAndFirstPartyAnySegment() {
        AudienceCacheImpl cache = cache();
        // The set {11, 20} covers attribute 1 through 11 and attribute 2 through 20, so it matches
        // audience 1. The set {10, 11} covers only attribute 1 and matches nothing. The set {10,
        // 20, 30} matches both audiences.
        assertEquals(ids(1L), cache.getAudienceForDevice(ids(11L, 20L)));
        assertEquals(Collections.emptySet(), cache.getAudienceForDevice(ids(10L, 11L)));
        assertEquals(ids(2L), cache.getAudienceForDevice(ids(31L)));
        assertEquals(ids(1L, 2L), cache.getAudienceForDevice(ids(10L, 20L, 30L)));
    }

    /**
     * A DMP segment that no attribute was registered for, here 99, must be rejected.
     */
    @Test(expected = RuntimeException.class)
    public void dmpSegmentWithoutAttributeThrows() {
        cache().addCampaignTargettedSegment(99L, 1L, true);
    }

    @Test
    public void equalsDetectsChange() {
        AudienceCacheImpl changed = cache();
        // Two caches built the same way must be equal, and one extra first-party segment must make
        // them differ.
        assertEquals(cache(), changed);
        changed.addCampaignTargettedSegment(32L, 2L, false);
        assertNotEquals(cache(), changed);
    }
}
