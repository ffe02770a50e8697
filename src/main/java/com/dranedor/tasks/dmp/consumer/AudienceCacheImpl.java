/*
 * Builds an in-memory index from segment ids to audience ids and answers which audiences a set of
 * user segments qualifies for. Attribute-to-segment pairs must be registered through
 * addAttributeIdAndDmpSegmentId before any DMP segment is added, because addToDmpMap looks up each
 * segment's attribute and throws when none is known. DMP segments are grouped per audience by
 * attribute, while first-party segments sit in one flat set per audience. getAudienceForDevice
 * unions the audiences matched by the two groupings.
 */
package com.dranedor.tasks.dmp.consumer;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AudienceCacheImpl implements AudienceCache {

	/**
	 * Key is the DMP segment id and value is its attribute id, so each segment has at most one
	 * attribute.
	 */
	private Map<Long, Long> attributeBySegment = new HashMap<Long, Long>();

	// Map<AudienceId,Map<AttributeId,Set<DmpSegmentId>>>
	private Map<Long, Map<Long, Set<Long>>> dmpAudienceSegmentIdMap = new HashMap<Long, Map<Long, Set<Long>>>();

	/**
	 * Audience id to the first-party segment ids that audience targets.
	 */
	private Map<Long, Set<Long>> fpaByAudience = new HashMap<Long, Set<Long>>();

	private static final Logger LOGGER = LogManager.getLogger(AudienceCacheImpl.class);

	@Override
	public void addCampaignTargettedSegment(Long dmpSegmentId, Long audienceId, boolean isDmp) {
		// Null is rejected before either map is touched, for both DMP and first-party segments.
		if (dmpSegmentId == null) {
			throw new NullPointerException("dmpSegmentId is null for audienceId: " + audienceId);
		}

		if (isDmp) {
			addToDmpMap(dmpSegmentId, audienceId);
		} else {
			addToFirstPartyMap(dmpSegmentId, audienceId);
		}
	}

	private void addToFirstPartyMap(Long segmentId, Long audienceId) {
		Set<Long> fpaSetForAudience = fpaByAudience.get(audienceId);
		if (fpaSetForAudience == null) {
			fpaSetForAudience = new HashSet<Long>();
			fpaByAudience.put(audienceId, fpaSetForAudience);
		}
		fpaSetForAudience.add(segmentId);

	}

	private void addToDmpMap(Long dmpSegmentId, Long audienceId) {
		// Map<AttributeId,Set<DmpSegmentId>>
		Map<Long, Set<Long>> attributeSegmentsForAudience = dmpAudienceSegmentIdMap.get(audienceId);
		if (attributeSegmentsForAudience == null) {
			attributeSegmentsForAudience = new HashMap<Long, Set<Long>>();
			dmpAudienceSegmentIdMap.put(audienceId, attributeSegmentsForAudience);
		}

		// An unknown segment aborts the whole load with an exception, which is why attributes are
		// loaded first.
		Long attributeIdOfSegmentId = attributeBySegment.get(dmpSegmentId);
		if (attributeIdOfSegmentId == null) {
			LOGGER.error("Campaign is targeting a DMP segment {} which do not have any attirubute Id",
					dmpSegmentId);
			throw new RuntimeException(
					"Campaign is targeting a DMP segment [" + dmpSegmentId + "] which do not have any attirubute Id");
		}

		Set<Long> segmentsForAttribute = attributeSegmentsForAudience.get(attributeIdOfSegmentId);
		if (segmentsForAttribute == null) {
			segmentsForAttribute = new HashSet<Long>();
			attributeSegmentsForAudience.put(attributeIdOfSegmentId, segmentsForAttribute);
		}

		// Sets ignore duplicates, so the same segment reached through several campaigns is stored
		// once.
		segmentsForAttribute.add(dmpSegmentId);

	}

	@Override
	public Set<Long> getAudienceForDevice(Set<Long> userSegmentIds) {
		Set<Long> unionAudiences = new HashSet<Long>();
		// Null or empty input skips both scans and returns an empty mutable set.
		if (userSegmentIds == null || userSegmentIds.isEmpty()) {
			return unionAudiences;
		}

		Set<Long> dmpAudience = getDmpAudience(userSegmentIds);

		Set<Long> firstPartyAudience = getFirstPartyAudience(userSegmentIds);

		unionAudiences.addAll(dmpAudience);
		unionAudiences.addAll(firstPartyAudience);

		return unionAudiences;
	}

	/**
	 * First-party matching is OR over the audience's segments: audience 5 with {30, 31} matches
	 * user segments {31, 99} through 31 alone.
	 */
	private Set<Long> getFirstPartyAudience(Set<Long> userSegmentIds) {

		Set<Long> firstPartyAudience = new HashSet<Long>();

		Set<Entry<Long, Set<Long>>> fpaAudienceEntrySet = fpaByAudience.entrySet();

		for (Entry<Long, Set<Long>> entry : fpaAudienceEntrySet) {
			Long audienceId = entry.getKey();
			Set<Long> fpaSegments = entry.getValue();

			// disjoint is false as soon as the two sets share one id, which is the match condition
			// here.
			if (!Collections.disjoint(fpaSegments, userSegmentIds)) {
				firstPartyAudience.add(audienceId);
			}
		}

		return firstPartyAudience;

	}

	/**
	 * DMP matching is AND across attributes and OR within one attribute. For audience 7 with
	 * attribute 1 -> {10, 11} and attribute 2 -> {20}, user segments {11, 20} qualify, but {10,
	 * 12} fail because nothing in attribute 2 overlaps.
	 */
	private Set<Long> getDmpAudience(Set<Long> userSegmentIds) {
		Set<Long> eligibleAudience = new HashSet<Long>();

		Set<Entry<Long, Map<Long, Set<Long>>>> audienceToMuidEntrySet = dmpAudienceSegmentIdMap.entrySet();

		for (Entry<Long, Map<Long, Set<Long>>> oneAudienceAttrToSegments : audienceToMuidEntrySet) {

			Long audienceId = oneAudienceAttrToSegments.getKey();
			Map<Long, Set<Long>> attrToSegments = oneAudienceAttrToSegments.getValue();

			boolean isEligible = true;

			Set<Entry<Long, Set<Long>>> attrToSegmentsEntrySet = attrToSegments.entrySet();

			for (Entry<Long, Set<Long>> oneEntry : attrToSegmentsEntrySet) {
				Set<Long> segmentsForAttribute = oneEntry.getValue();

				// One attribute with no overlapping segment disqualifies the audience, so the
				// remaining attributes are not checked.
				if (Collections.disjoint(segmentsForAttribute, userSegmentIds)) {
					isEligible = false;
					break;
				}

			}

			if (isEligible) {
				eligibleAudience.add(audienceId);
			}
		}

		return eligibleAudience;
	}

	@Override
	public void addAttributeIdAndDmpSegmentId(Long attributeId, Long dmpSegmentId) {
		// A later call for the same segment id replaces its earlier attribute.
		attributeBySegment.put(dmpSegmentId, attributeId);
	}

	@Override
	public Set<Long> getFpaSegments(long audienceId) {
		// Returns the internal set itself, or null when the audience has no first-party segments.
		return fpaByAudience.get(audienceId);
	}

	@Override
	public int hashCode() {
		// Hashes the full contents of all three maps, so the cost grows with the cache size.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((attributeBySegment == null) ? 0 : attributeBySegment.hashCode());
		result = prime * result + ((dmpAudienceSegmentIdMap == null) ? 0 : dmpAudienceSegmentIdMap.hashCode());
		result = prime * result + ((fpaByAudience == null) ? 0 : fpaByAudience.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		AudienceCacheImpl other = (AudienceCacheImpl) obj;
		if (attributeBySegment == null) {
			if (other.attributeBySegment != null) {
				return false;
			}
		} else if (!attributeBySegment.equals(other.attributeBySegment)) {
			return false;
		}
		if (dmpAudienceSegmentIdMap == null) {
			if (other.dmpAudienceSegmentIdMap != null) {
				return false;
			}
		} else if (!dmpAudienceSegmentIdMap.equals(other.dmpAudienceSegmentIdMap)) {
			return false;
		}
		if (fpaByAudience == null) {
			if (other.fpaByAudience != null) {
				return false;
			}
		} else if (!fpaByAudience.equals(other.fpaByAudience)) {
			return false;
		}
		return true;
	}

}
