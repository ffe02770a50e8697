/*
 * Applies one batch of device opt-out events to the DMP cache through one DmpCacheManager. The
 * manager is flushed in a finally block even when an event fails, and then the batch size and
 * timing are logged. Each event's integer code is mapped to an OptOutType, and only global and
 * weve lead to a setOptOut write. Unlike in EligibilityTask, any exception from an event ends the
 * loop and leaves the call, so ErrorHandlingTaskWrapper retries the whole batch on Jedis or IO
 * errors.
 */
package com.dranedor.tasks.dmp.batch.task;

import com.dranedor.dmp.cache.DmpCacheManager;
import com.dranedor.dmp.cache.DmpCacheManagerFactory;
import com.dranedor.dmp.cache.OptOutType;
import com.dranedor.tasks.dmp.PerformanceTimer;
import com.dranedor.tasks.dmp.domain.DeviceOptOutEvent;
import com.newrelic.api.agent.Trace;

import java.util.List;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OptOutTask implements Callable<Void> {

	private static final Logger LOGGER =LogManager.getLogger(OptOutTask.class);

	private final List<DeviceOptOutEvent> list;
	private final DmpCacheManagerFactory dmpCacheFactory;
	
	public OptOutTask(List<DeviceOptOutEvent> list, DmpCacheManagerFactory dmpCacheFactory) {
		this.list = list;
		this.dmpCacheFactory = dmpCacheFactory;
	}

	@Override
	@Trace(dispatcher = true)
	public Void call() throws Exception {

		PerformanceTimer pTimer = new PerformanceTimer();

		int size = list.size();
		DmpCacheManager dmpCacheManager = dmpCacheFactory.get();
		
		try {
			for (DeviceOptOutEvent dr : list) {
				process(dr, dmpCacheManager);
			}
		} finally {
			dmpCacheManager.flush();
			LOGGER.info("{} num entries {} , {}", getClass().getSimpleName(), size, pTimer.formatDailyPerformance(size));
		}
		return null;
	}

	public void process(DeviceOptOutEvent event, DmpCacheManager dmpCacheManager) {

		OptOutType optOutType = parseOptOutType(event.optOutType);

		switch (optOutType) {
			case global:
				dmpCacheManager.setOptOut( event.typeAndDeviceId, OptOutType.global);
				break;
			case weve:
				dmpCacheManager.setOptOut( event.typeAndDeviceId, OptOutType.weve );
				break;
			default:
				LOGGER.error("unknown optOutType: {}", event.optOutType);
				break;
		}
	}

	/**
	 * Code 1 maps to global, and codes 2 and 16385 map to weve. Any other code logs a warning and
	 * yields noOptout, which process then logs as unknown and skips.
	 */
	OptOutType parseOptOutType(int optOutType) {
		switch (optOutType) {
			case 1:
				return OptOutType.global;
			case 2:
				return OptOutType.weve;
				
			case 16385:
				return OptOutType.weve;
			default:
	            LOGGER.warn("unknown OptOutType: "+ optOutType);
	            return OptOutType.noOptout;
		}
	}
}
