/*
 * Runs tasks on a fixed number of threads with a bounded queue holding at most poolSize waiting
 * tasks. When threads and queue are both full, the rejection handler makes the submitting thread
 * wait for queue space instead of failing the submission.
 */
package com.dranedor.tasks.dmp.consumer;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class BlockingThreadPoolExecutor extends ThreadPoolExecutor {
	private static final Logger LOGGER = LogManager.getLogger(BlockingThreadPoolExecutor.class);

	int poolSize;

	@Autowired
	public BlockingThreadPoolExecutor(@Value("${dmp.elgibility.thread.pool.size}") int poolSize) {
		// Core and maximum sizes are equal, so the keep-alive time never applies. With poolSize 4,
		// four tasks run, four wait in the queue, and the ninth execute call blocks in the
		// handler.
		super(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(poolSize),
				newRejectedExecutionHandler());
		this.poolSize = poolSize;

		LOGGER.info("pool size {}", poolSize);

	}

	/**
	 * Static because it is passed to the super constructor call, before the instance exists.
	 */
	static RejectedExecutionHandler newRejectedExecutionHandler() {
		return new RejectedExecutionHandler() {
			@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
				try {
					// Blocks the submitting thread until the queue has room instead of rejecting,
					// which throttles producers. If the wait is interrupted, the task is rejected
					// and the interrupt status is kept.
					executor.getQueue().put(r);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new RejectedExecutionException("put to Q failed", e);
				}
			}
		};
	}
}
