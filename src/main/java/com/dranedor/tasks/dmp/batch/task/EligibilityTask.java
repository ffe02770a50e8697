/*
 * Processes one batch of device segment recency records by running the BaseEligibility update for
 * each device against a single DmpCacheManager from the factory. The manager is flushed in a
 * finally block, so writes queued before a failure are still flushed, and the batch size and
 * timing are logged. A JedisException on any device stops the batch and propagates, so
 * ErrorHandlingTaskWrapper reruns the whole batch from its first device. Any other exception skips
 * only that device.
 */
package com.dranedor.tasks.dmp.batch.task;

import com.dranedor.dmp.cache.DmpCacheManager;
import com.dranedor.dmp.cache.DmpCacheManagerFactory;
import com.dranedor.tasks.dmp.PerformanceTimer;
import com.dranedor.tasks.dmp.consumer.AudienceCache;
import com.dranedor.tasks.dmp.domain.DeviceSegmentRecency;
import com.newrelic.api.agent.Trace;

import java.util.List;
import java.util.concurrent.Callable;

import redis.clients.jedis.exceptions.JedisException;

public class EligibilityTask extends BaseEligibility implements Callable<Void> {

	private List<DeviceSegmentRecency> devices;

	private DmpCacheManagerFactory dmpCacheFactory;

	public EligibilityTask(AudienceCache audienceCache, List<DeviceSegmentRecency> devices, DmpCacheManagerFactory dmpCacheFactory) {
		super(audienceCache);
		this.devices = devices;
		this.dmpCacheFactory = dmpCacheFactory;
	}

	@Override
	@Trace(dispatcher = true)
	public Void call() throws Exception {

		// A null or empty batch returns before a cache manager is taken, so nothing is flushed or
		// logged.
		if (devices == null)
			return null;

		if (devices.isEmpty())
			return null;

		PerformanceTimer pTimer = new PerformanceTimer();

		int size = devices.size();
		DmpCacheManager dmpCacheManager = dmpCacheFactory.get();
		
		try {
			processAll(dmpCacheManager);
		} finally {
			dmpCacheManager.flush();
			logger.info("{} num entries {} , {}", getClass().getSimpleName(), size, pTimer.formatDailyPerformance(size));
		}
		return null;
	}

	private void processAll(DmpCacheManager dmpCacheManager) {
		for (DeviceSegmentRecency dsr : devices) {

			try {
				super.eligibility(dmpCacheManager, dsr.typeAndDeviceId, dsr.recencyBySegment);

			} catch (JedisException je) {
				logger.warn("reThrowing JedisException deviceId {}", dsr.typeAndDeviceId);
				// propagate Jedis error so the caller can retry the batch
				throw je;
			} catch (Exception e) {
				// other errors drop the record
				logger.error("deviceId {}", dsr.typeAndDeviceId, e);
			}
		}
	}

}
