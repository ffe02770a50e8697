/*
 * Declares the store that maps segment ids to audience ids and answers which audiences a device's
 * segments match.
 */
package com.dranedor.tasks.dmp.consumer;

import java.util.Set;

public interface AudienceCache {

	void addCampaignTargettedSegment(Long dmpSegmentId, Long id, boolean isDmp);

	Set<Long> getAudienceForDevice(Set<Long> userSegmentIds );
	
	void addAttributeIdAndDmpSegmentId(Long attributeId, Long dmpSegmentId);
	
	Set<Long> getFpaSegments(long audienceId);
	
}
