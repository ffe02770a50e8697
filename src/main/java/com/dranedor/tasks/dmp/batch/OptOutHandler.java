package com.dranedor.tasks.dmp.batch;

import com.dranedor.dmp.cache.DmpCacheManagerFactory;
import com.dranedor.tasks.dmp.batch.task.OptOutTask;
import com.dranedor.tasks.dmp.domain.DeviceOptOutEvent;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OptOutHandler extends AbstractBatchHandler<DeviceOptOutEvent> {

    @Autowired
    private DmpCacheManagerFactory dmpCacheFactory;
    
	@Override
	public void handle(List<DeviceOptOutEvent> t) {
		OptOutTask optOutTask = new OptOutTask( t, dmpCacheFactory);
		// Opt-out batches use the same retry wrapper, so a Redis or I/O failure reruns the whole
		// list from the start.
		ErrorHandlingTaskWrapper wrapper = new ErrorHandlingTaskWrapper(optOutTask);
		super.handle(wrapper);
	}

}
