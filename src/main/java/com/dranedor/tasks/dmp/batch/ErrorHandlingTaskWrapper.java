/*
 * Runs a task and retries it when it throws a Jedis or IO exception, sleeping for a longer delay
 * between tries. Any other exception ends the run at once. The delay is an instance field, so one
 * wrapper should cover one batch.
 */
package com.dranedor.tasks.dmp.batch;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import redis.clients.jedis.exceptions.JedisException;

public class ErrorHandlingTaskWrapper implements Callable<Void> {

	private static final Logger LOGGER = LogManager.getLogger(ErrorHandlingTaskWrapper.class);
	int maxTry = 10;
	long sleepTimeMs = 300;
	final long maxSleepTimeMs = 5000;
	
    private final Callable<Void> task;

    public ErrorHandlingTaskWrapper(Callable<Void> task) {
        this.task = task;
    }

    @Override
    public Void call() throws Exception {
    	
    	// retry logic here
        Exception lastError = null;
    	int tryNum = 0;
    	
    	while ( true ) {
			try {
				tryNum++;
				task.call();
				break;
			} catch (Exception e) {
				lastError = e;

				if ( e instanceof JedisException ||
					 e instanceof IOException ) {
				
					LOGGER.info("sleeping {} ms before retry {}", sleepTimeMs, tryNum);
					Thread.sleep(sleepTimeMs);
					// The delay doubles from 300 ms and is capped at 5000 ms: 300, 600, 1200,
					// 2400, 4800, then 5000 for each later try.
					sleepTimeMs = Math.min(sleepTimeMs*2, maxSleepTimeMs);
					// This check comes after the sleep, so the eleventh failure still waits before
					// its error is rethrown, and the task runs at most 11 times.
					if ( tryNum > maxTry ) {
						throw lastError;
					}
					continue;
				}
				// Errors that are not retryable are wrapped in an unchecked exception, without a
				// sleep or a further try.
				LOGGER.error("rethrowing", e);
		    	throw new RuntimeException(e);
			}
    	}
        return null;
    }

}
