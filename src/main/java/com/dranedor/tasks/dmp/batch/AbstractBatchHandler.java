/*
 * Hands batch tasks to the shared blocking executor and counts submission failures in a row in
 * errorCount. A successful submit resets the count, so errors are logged only until 100 failures
 * in a row have been seen.
 */
package com.dranedor.tasks.dmp.batch;

import com.dranedor.tasks.dmp.consumer.BlockingThreadPoolExecutor;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractBatchHandler<T> implements BatchHandler<T> {

	private final Logger logger = LogManager.getLogger(getClass());
	
	protected AtomicLong errorCount = new AtomicLong(0);

    @Autowired
	protected BlockingThreadPoolExecutor executorService;
    
	protected void handle(Callable<Void> task) {
		try {
			executorService.submit(task);
			errorCount.set(0);
		} catch (Exception e) {
			// Once 100 failures in a row are reached, further ones are counted but not logged
			// until a submit succeeds.
			if (errorCount.get() < 100) {
				logger.error("error processing task: ", e);
			}
			errorCount.incrementAndGet();
		}
	}
}
