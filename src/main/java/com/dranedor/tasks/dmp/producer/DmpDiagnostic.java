/*
 * Command-line tool that reads one device's stored data from Redis and prints it as JSON to both
 * the log and standard output. It builds a reader over a per-thread client factory for the given
 * host, and logs any exception instead of rethrowing it.
 */
package com.dranedor.tasks.dmp.producer;

import com.dranedor.retargeting.redis.DeviceDataRedisReader;
import com.dranedor.retargeting.redis.ThreadLocalClientFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class DmpDiagnostic {

    private static final Logger LOG = LogManager.getLogger(DmpDiagnostic.class);

    private DmpDiagnostic() {
    }

    /**
     * Expects 2 arguments: device id that is searched for and redis host
     */
    public static void main(String[] args) {
        try {
            // Fewer than two arguments throws an index exception here, which the catch below logs.
            String deviceId = args[0];
            String redisHost = args[1];
            LOG.info("deviceId: [{}] host: [{}]", deviceId, redisHost);
            ThreadLocalClientFactory tlFactory = new ThreadLocalClientFactory(redisHost);
            DeviceDataRedisReader cache = new DeviceDataRedisReader(tlFactory);
            String jsonOut = cache.getDataAsJson(deviceId);
            LOG.info(jsonOut);
            System.out.println(jsonOut);
        } catch (Exception e) {
            LOG.error("Exception caught", e);
        }
    }
}
