/*
 * Checks that a task failing on a Redis connection error is called again, while any other
 * exception ends it after one call, wrapped in a RuntimeException with the original as cause.
 */
package com.dranedor.tasks.dmp.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import redis.clients.jedis.exceptions.JedisConnectionException;

public class ErrorHandlingTaskWrapperTest {

    @Test
    public void retriesJedisFailureAndRethrowsOtherExceptionsWrapped() throws Exception {
        AtomicInteger tries = new AtomicInteger();
        ErrorHandlingTaskWrapper retried = new ErrorHandlingTaskWrapper(() -> {
            if (tries.incrementAndGet() == 1) {
                throw new JedisConnectionException("down");
            }
            return null;
        });
        // The retry pause is a settable field, shortened here so the retry barely delays the test.
        retried.sleepTimeMs = 1;
        retried.call();
        assertEquals(2, tries.get());

        IllegalStateException cause = new IllegalStateException("bad");
        try {
            new ErrorHandlingTaskWrapper(() -> {
                tries.incrementAndGet();
                throw cause;
            }).call();
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() == cause);
        }
        // Three calls in all: two for the retried task and one for the failing task, which shows
        // the IllegalStateException was not retried.
        assertEquals(3, tries.get());
    }
}
