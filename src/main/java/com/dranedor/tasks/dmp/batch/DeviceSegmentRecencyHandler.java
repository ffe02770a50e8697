/*
 * Turns each batch of device segment recency records into an EligibilityTask and wraps it so that
 * Redis and IO failures are retried with backoff. The wrapped task is then submitted through the
 * base class's executor.
 */
package com.dranedor.tasks.dmp.batch;

import com.dranedor.dmp.cache.DmpCacheManagerFactory;
import com.dranedor.tasks.dmp.batch.task.EligibilityTask;
import com.dranedor.tasks.dmp.consumer.AudienceCacheManager;
import com.dranedor.tasks.dmp.domain.DeviceSegmentRecency;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DeviceSegmentRecencyHandler extends AbstractBatchHandler<DeviceSegmentRecency> {

    @Autowired
    private DmpCacheManagerFactory dmpCacheFactory;

    @Autowired
	protected AudienceCacheManager audienceCacheManager;

	@Override
	public void handle(List<DeviceSegmentRecency> t) {
		// The audience cache is fetched again for each batch, so each task uses the cache the
		// manager returns at the moment of submission.
		EligibilityTask eligibilityTask = new EligibilityTask( audienceCacheManager.getAudienceCache(), t, dmpCacheFactory);
		ErrorHandlingTaskWrapper wrapper = new ErrorHandlingTaskWrapper(eligibilityTask);
		super.handle(wrapper);
	}

}
