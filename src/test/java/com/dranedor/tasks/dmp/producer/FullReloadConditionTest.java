/*
 * Checks that an audience change forces a full reload only once the minimum delay since the change
 * has passed, within the allowed hour.
 */
package com.dranedor.tasks.dmp.producer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

public class FullReloadConditionTest {

    private static FullReloadCondition condition(int minReloadDelayMinutes) {
        FullReloadCondition condition = new FullReloadCondition();
        condition.minReloadDelayMinutes = minReloadDelayMinutes;
        // Setting the allowed hour to the current UTC hour meets the hour condition, so only the
        // delay decides the result.
        condition.allowedHour = new DateTime(DateTimeZone.UTC).getHourOfDay();
        return condition;
    }

    @Test
    public void audienceChangeForcesReloadOnlyAfterMinimumDelay() throws Exception {
        FullReloadCondition afterDelay = condition(0);
        assertFalse(afterDelay.shouldForceFullReload());
        // With a zero-minute delay, a recorded change must force a reload. With a 30-minute delay,
        // a change just recorded must not.
        Thread.sleep(5);
        afterDelay.updateAudienceChangeTime();
        assertTrue(afterDelay.shouldForceFullReload());

        FullReloadCondition tooSoon = condition(30);
        tooSoon.updateAudienceChangeTime();
        assertFalse(tooSoon.shouldForceFullReload());
    }
}
