package com.dranedor.tasks.dmp.producer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class FullReloadCondition {
    private static final Logger LOGGER = LogManager.getLogger(FullReloadCondition.class);
    /**
     * Hour of day (UTC) in which the periodic full reload is allowed.
     */
    @Value("${dmp.fullreload.hour}")
    int allowedHour;

    @Value("${dmp.min.reload.delay.minutes}")
    int minReloadDelayMinutes;
    /**
     * Simple policy for full reloads.
     * 
     * Full reload allowed
     * a) after a change in audiences, but only after minReloadDelay to avoid
     * danger of doing too many full reloads when an error occurs
     * b) once maxReloadDelay, ie 24 hours, has passed, but only during
     * allowedHour UTC
     * 
     */
    private Duration minReloadDelay;

    /**
     * Field injection happens after the constructor, so minReloadDelayMinutes is still 0 here.
     */
    public FullReloadCondition() {
        minReloadDelay = Duration.standardMinutes(minReloadDelayMinutes);
    }

    private final Duration maxReloadDelay = Duration.standardHours(24);

    /**
     * Starts at construction time, so the 24-hour rule cannot fire until a day after startup.
     */
    private Instant lastFullReloadTime = new Instant();
    /**
     * lastAudienceChangeTime is initialized to very early time ( for proper
     * comparisson)
     */
    private Instant lastAudienceChangeTime = new Instant(0);

    /**
     * Check if the full reload should happen now based on the time passed since
     * the last one. Disallow reloads which are too close.
     */
    boolean shouldForceFullReload() {
        // Recomputed on each call because the constructor value was built before injection.
        minReloadDelay = Duration.standardMinutes(minReloadDelayMinutes);
        Duration passedSinceLastReload = new Duration(lastFullReloadTime, new Instant());
        LOGGER.info("minReloadDelay: {} lastAudienceChangeTime: {} lastFullReloadTime: {}", minReloadDelay, lastAudienceChangeTime, lastFullReloadTime);
        // Before the first updateAudienceChangeTime, the epoch start never follows the last
        // reload, so no audience-triggered reload happens.
        if (lastAudienceChangeTime.isAfter(lastFullReloadTime)) {
            LOGGER.info("audience change detected at {} last full reload {}", lastAudienceChangeTime, lastFullReloadTime);
            // Strict comparison. With 30 minutes configured, a change 31 minutes after the last
            // reload triggers, and one at exactly 30 does not. A change that is too soon falls
            // through to the 24-hour check.
            if (minReloadDelay.isShorterThan(passedSinceLastReload)) {
                LOGGER.info("full reload triggered by audience");
                return true;
            } else {
                LOGGER.info("time passed since last reload is too short, {}", passedSinceLastReload);
            }
        }

        // 24 hours passed since the last full reload
        LOGGER.info("maxReloadDelay: {} passedSinceLastReload: {}", maxReloadDelay, passedSinceLastReload);
        if (maxReloadDelay.isShorterThan(passedSinceLastReload)) {
            DateTime now = new DateTime(DateTimeZone.UTC);
            int hour = now.getHourOfDay();
            // Full reload allowed only if run during allowedHour UTC
            if (hour != allowedHour) {
                return false;
            }
            LOGGER.info("full reload triggered, lastFullReloadTime {}", lastFullReloadTime);
            return true;
        } else {
            return false;
        }

    }

    public void updateLastFullReloadTime() {
        lastFullReloadTime = new Instant();
    }

    public void updateAudienceChangeTime() {
        lastAudienceChangeTime = new Instant();
    }

}
