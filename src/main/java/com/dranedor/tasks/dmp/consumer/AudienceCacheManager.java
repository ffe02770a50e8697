/*
 * Holds the current audience cache and rebuilds it whenever reloadCache is called. A reload fills
 * a fresh AudienceCacheImpl, attributes first and campaign segments second, and only then swaps it
 * into the AtomicReference, so readers see either the previous complete cache or the new one.
 * getAudienceCache waits on a latch that the first successful reload releases.
 */
package com.dranedor.tasks.dmp.consumer;

import com.newrelic.api.agent.Trace;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AudienceCacheManager {
	private static final Logger LOGGER = LogManager.getLogger(AudienceCacheManager.class);

	private CampaignTargettedAudienceSegmentsLoader ctasLoader;

	private DmpAttributeAndSelectorsLoader daasLoader;

	private AtomicReference<AudienceCache> audienceCacheReference = new AtomicReference<AudienceCache>();

	private CountDownLatch countDownLatchForFirstTimeLoading = new CountDownLatch(1);

	@Autowired
	public AudienceCacheManager(CampaignTargettedAudienceSegmentsLoader ctasLoader,
			DmpAttributeAndSelectorsLoader daasLoader) {
		this.ctasLoader = ctasLoader;
		this.daasLoader = daasLoader;
	}

	public AudienceCache getAudienceCache() {
		try {
			// Blocks until some reload succeeds; if none ever does, callers wait indefinitely.
			countDownLatchForFirstTimeLoading.await();
			return audienceCacheReference.get();
		} catch (InterruptedException e) {
			LOGGER.warn("InterruptedException");
			// Restores the interrupt flag, and the caller then receives null instead of a cache.
			Thread.currentThread().interrupt();
		}
		return null;
	}

	@Trace(dispatcher = true)
	public void reloadCache() {
		LOGGER.info("Reloading Audience cache");

		try {
			AudienceCache audienceCache = new AudienceCacheImpl();

			// Must precede the campaign load, which needs every DMP segment's attribute already in
			// the cache.
			daasLoader.loadDmpAttributeAndSelectors(audienceCache);

			ctasLoader.loadCampaignTargettedAudienceSegments(audienceCache);

			audienceCacheReference.set(audienceCache);
			// On later reloads the count is already zero, so this has no further effect.
			countDownLatchForFirstTimeLoading.countDown();

		} catch (Exception ex) {
			// A failed reload leaves the previous cache in place and does not release the latch.
			LOGGER.error("Unable to load Audience Cache", ex);
		}

		LOGGER.info("Audience Cache Reload Finished");

	}

}
