/*
 * Writes one device's audiences, recencies and opt-out into a wiped local Redis. It then runs the
 * diagnostic's main with that device id and the host, and parses the printed text as JSON. An
 * unknown device must print just null.
 */
package com.dranedor.tasks.dmp.producer;

import static org.junit.Assert.assertEquals;

import com.dranedor.dmp.cache.DmpCacheManager;
import com.dranedor.dmp.cache.DmpCacheManagerFactory;
import com.dranedor.dmp.cache.OptOutType;
import com.dranedor.retargeting.redis.SimpleClientFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.TreeSet;

import org.joda.time.Instant;
import org.junit.Test;

/**
 * The diagnostic on the local Redis, which it empties.
 */
public class DmpDiagnosticTest {

    @Test
    public void printsDeviceDataAsJsonAndNoneForUnknownDevice() throws Exception {
        SimpleClientFactory factory = new SimpleClientFactory("localhost", 6379);
        factory.getJedis().flushAll();
        DmpCacheManager cache = new DmpCacheManagerFactory(factory).get();
        // The TreeSet stores the ids in order as 7,8, and reading keeps that order, so the JSON
        // array is [7,8].
        cache.setDeviceAudienceIds("1.dev", new TreeSet<>(Arrays.asList(7L, 8L)));
        cache.setDeviceAudienceRecency("1.dev", 7L, new Instant(1700000000000L));
        // A null recency deletes the r.8 field, and reading it back maps audience 8 to JSON null.
        cache.setDeviceAudienceRecency("1.dev", 8L, null);
        cache.setOptOut("1.dev", OptOutType.weve);
        cache.flush();

        JsonNode json = new ObjectMapper().readTree(run("1.dev", "localhost"));
        assertEquals("[7,8]", json.get("audienceIds").toString());
        // The reader's mapper has date timestamps turned off, so 1700000000000 ms prints as an
        // ISO-8601 UTC string.
        assertEquals("2023-11-14T22:13:20.000Z", json.get("recencyByAudience").get("7").asText());
        assertEquals(true, json.get("recencyByAudience").get("8").isNull());
        assertEquals("weve", json.get("optOut").asText());

        assertEquals("null", run("1.unknown", "localhost").trim());
    }

    /**
     * Captures what main prints by swapping System.out for a buffer, and restores the real stream
     * in finally even if main throws.
     */
    private static String run(String... args) {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            DmpDiagnostic.main(args);
        } finally {
            System.setOut(stdout);
        }
        return out.toString();
    }
}
