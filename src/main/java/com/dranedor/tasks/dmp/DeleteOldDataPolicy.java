/*
 * Scans every key of a Redis database and decides, from each key's parsed device data, whether to
 * delete it, keep it without expiry, or give it an expiry. deleteOldEntries drives cursor pages
 * through singleRun, which calls shouldDelete for each key. shouldDelete loads the hash via
 * getData and compares it against a cutoff of now minus the configured days. The connection,
 * cursor and counters are object state shared across these calls.
 */
package com.dranedor.tasks.dmp;

import com.dranedor.retargeting.redis.ClientFactory;
import com.dranedor.retargeting.redis.DeviceData;
import com.dranedor.retargeting.redis.DeviceDataBinaryParser;

import java.text.DecimalFormat;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.Duration;
import org.joda.time.Instant;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.exceptions.JedisException;

public class DeleteOldDataPolicy {
    private static final Logger LOGGER = LogManager.getLogger(DeleteOldDataPolicy.class);
    private static DecimalFormat decimalFormat = new DecimalFormat("###,###");

    /**
     * Configured days converted once, e.g. 30 days gives 2,592,000 seconds.
     */
    private final long ttlSeconds;
    private byte[] cursor = "0".getBytes();
    private long delCount = 0;
    private long scannedCount = 0;
    private final long sleepTimeMs = 1000;
    private Jedis jedis;
    private final ClientFactory factory;
    private final DeviceDataBinaryParser ddParser;

    public DeleteOldDataPolicy(ClientFactory factory, int ttlDays) {
        this (new DeviceDataBinaryParser(), factory, ttlDays);
    }

    public DeleteOldDataPolicy(DeviceDataBinaryParser ddParser, ClientFactory factory, int ttlDays) {
        this.ddParser = ddParser;
        this.factory = factory;
        jedis = factory.getJedis();
        ttlSeconds = Duration.standardDays(ttlDays).getStandardSeconds();
    }

    public boolean shouldDelete(byte[] bKey) {
        Instant deleteOlderThan = new Instant().minus(Duration.standardSeconds(ttlSeconds));
        DeviceData dd = getData(bKey);
        return shouldDelete(bKey, deleteOlderThan, dd);
    }

    /**
     * Finds the latest non-null audience recency, and missing data means delete. Joda treats a
     * null instant as now, so when there is no recency the cutoff check is false for a positive
     * TTL and the key is kept.
     */
    boolean shouldDelete(byte[] bKey, Instant deleteOlderThan, DeviceData dd) {
        if (dd == null) {
            return true;
        }

        Instant mostRecent = null;
        if (dd.getRecencyByAudience() != null) {
            for (Map.Entry<Long, Instant> e : dd.getRecencyByAudience().entrySet()) {
                Instant i = e.getValue();
                if (i == null) {
                    continue;
                }
                if (mostRecent == null) {
                    mostRecent = i;
                    continue;
                }
                if (i.isAfter(mostRecent)) {
                    mostRecent = i;
                }
            }            
        }

        if (deleteOlderThan.isAfter(mostRecent)) {
            LOGGER.debug("deleteOlderThan {} mostRecent {}", deleteOlderThan, mostRecent);
            return true;
        }
        // With recent activity, any expiry is removed so the key stays. With no activity, a Redis
        // TTL of -1 means the key has no expiry, so one of the full configured length is set.
        if (mostRecent != null) {
            LOGGER.debug("canceling TTL,  deleteOlderThan {} mostRecent {}", deleteOlderThan, mostRecent);
            jedis.persist(bKey);
        } else {
            Long ttl = jedis.ttl(bKey);

            LOGGER.debug("TTL {}  deleteOlderThan {}", ttl, deleteOlderThan);
            if (ttl == -1) {
                int seconds = (int) ttlSeconds;
                LOGGER.debug("expire key, seconds: {}  deleteOlderThan {}", seconds, deleteOlderThan);
                jedis.expire(bKey, seconds);
            }
        }

        return false;
    }

    /**
     * Restarts from cursor 0 and loops until Redis returns cursor 0. On a Jedis error it waits a
     * second, reconnects and retries the same cursor, which was not advanced, so the loop ends
     * only after a successful scan. Counters are not reset, so the returned count accumulates over
     * calls on this instance.
     */
    public long deleteOldEntries() throws InterruptedException {

        LOGGER.info("start deleteOldEntries");

        cursor = "0".getBytes();
        String stringCursor = null;
        do {
            try {
                ScanResult<byte[]> scanResult = singleRun();
                cursor = scanResult.getCursorAsBytes();
                stringCursor = scanResult.getStringCursor();
            } catch (JedisException e) {
                LOGGER.error("",e);
                Thread.sleep(sleepTimeMs);
                reConnect();
            }
        } while (!"0".equals(stringCursor));

        jedis.close();
        LOGGER.info("finished deleteOldEntries scanned: {} delCount: {} ", decimalFormat.format(scannedCount), decimalFormat.format(delCount));
        return delCount;
    }

    private void reConnect() {
        jedis.close();
        jedis=factory.getJedis();
    }

    /**
     * Returns null only if hgetAll returns null; otherwise the parser determines how an empty or
     * partial hash is read.
     */
    public  DeviceData getData(byte[] keyBytes) {
        Map<byte[], byte[]> bytes = jedis.hgetAll(keyBytes);
        if (null == bytes) {
            LOGGER.debug("no value for key: {}", keyBytes);
            return null;
        }

        return ddParser.parse(bytes);
    }
    
    /**
     * Processes one SCAN page: it counts each key, deletes those shouldDelete approves, and logs
     * progress every million keys scanned.
     */
    private ScanResult<byte[]> singleRun() {
        ScanResult<byte[]> scanResult = jedis.scan(cursor);
        for (byte[] bKey : scanResult.getResult()) {
            scannedCount++;
            boolean delete = shouldDelete(bKey);
            if (delete) {
                delCount++;
                jedis.del(bKey);
            }
            if (scannedCount % 1000000 == 0) {
                LOGGER.info("scanned: {} delCount: {} ", decimalFormat.format(scannedCount), decimalFormat.format(delCount));
            }
        }
        return scanResult;
    }
}
