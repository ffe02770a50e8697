/*
 * Works out which audiences one device qualifies for from its segment recency data and writes the
 * result to the DMP cache. The recency JSON is parsed into pairs of segment and instant, and the
 * segment ids are mapped to audience ids through the shared AudienceCache. The audience set is
 * stored first. Then, for each audience, a recency that the resolver derives from the segment
 * instants is stored.
 */
package com.dranedor.tasks.dmp.batch.task;

import com.dranedor.dmp.cache.DmpCacheManager;
import com.dranedor.tasks.dmp.AudienceRecencyResolver;
import com.dranedor.tasks.dmp.SegmentRecencyParser;
import com.dranedor.tasks.dmp.consumer.AudienceCache;
import com.dranedor.tasks.dmp.producer.DmpProducerStartupTask;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.Instant;

public class BaseEligibility {

	protected Logger logger = LogManager.getLogger(getClass());

	private AudienceCache audienceCache;

	private AudienceRecencyResolver audienceRecencyResolver = new AudienceRecencyResolver();

	private final SegmentRecencyParser segmentRecencyParser = new SegmentRecencyParser();

	public BaseEligibility(AudienceCache audienceCache) {
		this.audienceCache = audienceCache;
	}

	protected void eligibility(DmpCacheManager dmpCacheManager, String typeAndDeviceId, String recencyJson)
			throws IOException {
		// Devices whose id starts with the debug prefix have their input and results logged at
		// each step.
		if (typeAndDeviceId.startsWith(DmpProducerStartupTask.debugIds)) {
			logger.info("typeAndDeviceId: {} recencyJson: {}", typeAndDeviceId, recencyJson);
		}
		// A blank recency string deletes the device's cache entry and skips parsing and the
		// audience lookup.
		if (StringUtils.isBlank(recencyJson)) {
			dmpCacheManager.deleteDeviceId(typeAndDeviceId);
			return;
		}
		Map<Long, Instant> recencyBySegment = segmentRecencyParser.parse(recencyJson);
		Set<Long> segments = recencyBySegment.keySet();
		Set<Long> audiences = audienceCache.getAudienceForDevice(segments);

		// A null lookup is treated as no audiences, so an empty set is still written for the
		// device.
		if (audiences == null) {
			audiences = Collections.emptySet();
			if (typeAndDeviceId.startsWith(DmpProducerStartupTask.debugIds)) {
				logger.info("typeAndDeviceId: {} no audiences", typeAndDeviceId);
			}
		}

		dmpCacheManager.setDeviceAudienceIds(typeAndDeviceId, audiences);
		Map<Long, Instant> recencyByAudience = audienceRecencyResolver.getAudienceRecencyMap(audienceCache, audiences,
				recencyBySegment);
		if (typeAndDeviceId.startsWith(DmpProducerStartupTask.debugIds)) {
			logger.info("typeAndDeviceId: {} audiences: {} recencyByAudience: {}", typeAndDeviceId, audiences,
					recencyByAudience);
		}
		// One cache write is made for each audience to which the resolver assigned a recency.
		for (Map.Entry<Long, Instant> entry : recencyByAudience.entrySet()) {
			Long audienceId = entry.getKey();
			Instant recency = entry.getValue();
			dmpCacheManager.setDeviceAudienceRecency(typeAndDeviceId, audienceId, recency);
		}
	}
}
