/*
 * Starts the producer's Spring context over two seeded JDBC databases and a wiped Redis, then
 * checks what it writes to Redis. The tests cover the first load of audiences, recency and
 * opt-outs, a scheduled reload that only reads rows past its cursor, and loaders skipping
 * malformed rows. Seeding and startup happen once for the class and the tests share that state, so
 * they run in name order. Writes happen in the background, so the checks poll Redis until they
 * appear.
 */
package com.dranedor.tasks.dmp.producer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dranedor.tasks.dmp.CountAndIndex;
import com.dranedor.tasks.dmp.DeviceIdOptOutJdbcLoader;
import com.dranedor.tasks.dmp.DeviceSegmentRecencyJdbcLoader;
import com.dranedor.tasks.dmp.domain.DeviceOptOutEvent;
import com.dranedor.tasks.dmp.domain.DeviceSegmentRecency;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import redis.clients.jedis.Jedis;

/**
 * Start, device audiences, opt-outs and the scheduled reload through the producer's own context
 * over seeded tables (the methods run in name order); empties Redis and both databases.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProducerContextTest {
    /**
     * Epoch seconds, the unit the seeded recency rows use; Redis holds milliseconds, hence the
     * factor of 1000 in the checks.
     */
    private static final long NOW = System.currentTimeMillis() / 1000;
    private static final Properties SETTINGS = new Properties();
    private static ClassPathXmlApplicationContext ctx;
    private static Jedis jedis;

    @BeforeClass
    public static void startProducer() throws Exception {
        SETTINGS.load(ProducerContextTest.class.getResourceAsStream("/dranedor-dmp-producer.properties"));
        // The tools database gets campaign 1, which targets DMP audience 1000 and first-party
        // audience 2000. Every table is cleared first, so reruns start from the same rows.
        sql("dmp.tools.jdbc.url", "DELETE FROM CAMPAIGN", "DELETE FROM AUDIENCE", "DELETE FROM CAMPAIGN_AUDIENCE",
                "DELETE FROM DMP_AUDIENCE", "DELETE FROM DMP_ATTRIBUTE", "DELETE FROM DMP_SELECTOR",
                "DELETE FROM DMP_AUDIENCE_DMP_SELECTOR", "DELETE FROM FIRST_PARTY_AUDIENCE",
                "INSERT INTO CAMPAIGN VALUES (1, 'ACTIVE')",
                "INSERT INTO AUDIENCE VALUES (1000), (2000)",
                "INSERT INTO CAMPAIGN_AUDIENCE VALUES (1, 1000, '0'), (1, 2000, '0')",
                // DMP audience 1000: attribute 1 {100, 101} AND attribute 2 {200}
                "INSERT INTO DMP_ATTRIBUTE VALUES (1), (2)",
                "INSERT INTO DMP_SELECTOR VALUES (10, 100, 1), (11, 101, 1), (20, 200, 2)",
                "INSERT INTO DMP_AUDIENCE VALUES (5, 1000)",
                "INSERT INTO DMP_AUDIENCE_DMP_SELECTOR VALUES (5, 10), (5, 11), (5, 20)",
                // first-party audience 2000: segment 300 or 301
                "INSERT INTO FIRST_PARTY_AUDIENCE VALUES (2000, 300), (2000, 301)");
        // In the device database, c1 keys are rs.<type>.<device> for segment recencies and
        // o.<type>.<device> for opt-outs, with the payload in c2. Device devA matches both
        // audiences and devB only attribute 1. Device devC has a blank row, rs.nodot lacks the dot
        // and devH has a blank opt-out type.
        sql("dmp.memcached.jdbc.url", "DELETE FROM main_repo",
                "INSERT INTO main_repo (c1, c2) VALUES ('rs.1.devA', '[[101," + NOW + "],[200," + NOW + "],[300,"
                        + (NOW - 100) + "],[301," + (NOW - 50) + "]]')",
                "INSERT INTO main_repo (c1, c2) VALUES ('rs.1.devB', '[[100," + NOW + "]]')",
                "INSERT INTO main_repo (c1, c2) VALUES ('rs.1.devC', '')",
                "INSERT INTO main_repo (c1, c2) VALUES ('rs.nodot', '[[300," + NOW + "]]')",
                "INSERT INTO main_repo (c1, c2) VALUES ('o.1.devA', '1'), ('o.1.devD', '2'), ('o.1.devE', '7'), ('o.1.devH', '')");
        jedis = new Jedis(SETTINGS.getProperty("dmp.redis.host"), Integer.parseInt(SETTINGS.getProperty("dmp.redis.port")));
        jedis.flushAll();
        // Gives devC old audiences; the first load must delete this key because devC's row has no
        // segments.
        jedis.hset("1.devC", "audiences", "1000");

        // Creating the context starts the producer, and its first load runs in the background.
        ctx = new ClassPathXmlApplicationContext("dranedor-dmp-producer-context.xml");
    }

    @AfterClass
    public static void stopProducer() {
        ctx.close();
        jedis.close();
    }

    @Test
    public void initialLoadWritesAudiencesRecencyAndOptOuts() throws Exception {
        // Waits until devB is written, devC is deleted and devD is written, which marks the first
        // load as done.
        waitFor(() -> jedis.exists("1.devB") && !jedis.exists("1.devC") && jedis.exists("1.devD"));
        assertEquals("1000,2000", sorted(jedis.hget("1.devA", "audiences")));
        // Audience 2000 takes its newest segment, 301 at NOW-50 seconds, stored in ms, while DMP
        // audience 1000 gets no recency field.
        assertEquals(String.valueOf((NOW - 50) * 1000), jedis.hget("1.devA", "r.2000"));
        assertNull(jedis.hget("1.devA", "r.1000"));
        assertEquals("global", jedis.hget("1.devA", "optout"));
        // Device devB has attribute 1 without attribute 2, so it matches no audience, yet it still
        // gets an empty audiences field.
        assertEquals("", jedis.hget("1.devB", "audiences"));
        assertEquals("weve", jedis.hget("1.devD", "optout"));
        // Opt-out type 7 writes nothing for devE.
        assertFalse(jedis.exists("1.devE"));
    }

    @Test
    public void scheduledReloadLoadsOnlyNewRows() throws Exception {
        ProducerCampaignCacheManager manager = ctx.getBean(ProducerCampaignCacheManager.class);
        waitFor(() -> jedis.exists("1.devA"));
        // Keeps the segment cursor and deletes devA; if the reload read old rows again, devA would
        // reappear.
        long segmentCursor = manager.lastProcessedSegRec;
        jedis.del("1.devA");
        sql("dmp.memcached.jdbc.url",
                "INSERT INTO main_repo (c1, c2) VALUES ('rs.1.devF', '[[300," + NOW + "]]'), ('o.1.devG', '16385')");

        manager.scheduledCacheReload();

        waitFor(() -> jedis.exists("1.devF") && jedis.exists("1.devG"));
        assertEquals("2000", jedis.hget("1.devF", "audiences"));
        assertEquals("weve", jedis.hget("1.devG", "optout"));
        assertTrue(manager.lastProcessedSegRec > segmentCursor);
        // Leaves time for any reread rows to be written before checking that devA stays gone.
        Thread.sleep(500);
        assertFalse("rows already processed were loaded again", jedis.exists("1.devA"));

        // With no change in the tools database, the audience cache reload returns false; a new
        // first-party segment makes it return true.
        assertFalse(manager.reloadAudienceCache());
        sql("dmp.tools.jdbc.url", "INSERT INTO FIRST_PARTY_AUDIENCE VALUES (2000, 302)");
        assertTrue(manager.reloadAudienceCache());
    }

    @Test
    public void loadersSkipBlankOptOutTypeAndSegmentRowWithoutDot() {
        List<DeviceOptOutEvent> optOuts = new ArrayList<>();
        // Reading from index 0 counts every row of its kind, and exactly one must be skipped: devH
        // with its blank opt-out type, or the segment key without a dot.
        CountAndIndex read = ctx.getBean(DeviceIdOptOutJdbcLoader.class).load(optOuts::add, 0);
        assertEquals(read.count - 1, optOuts.size());
        assertTrue(optOuts.stream().noneMatch(e -> e.typeAndDeviceId.equals("1.devH")));

        List<DeviceSegmentRecency> segments = new ArrayList<>();
        read = ctx.getBean(DeviceSegmentRecencyJdbcLoader.class).load(segments::add, 0);
        assertEquals(read.count - 1, segments.size());
        assertTrue(segments.stream().noneMatch(s -> s.typeAndDeviceId.equals("nodot")));
    }

    /**
     * Runs the statements on one connection to the database whose JDBC URL is stored under urlKey
     * in the producer properties.
     */
    private static void sql(String urlKey, String... statements) throws Exception {
        try (Connection conn = DriverManager.getConnection(SETTINGS.getProperty(urlKey));
                Statement stmt = conn.createStatement()) {
            for (String statement : statements) {
                stmt.execute(statement);
            }
        }
    }

    /**
     * The audience ids may be written in any order, so they are sorted before comparing.
     */
    private static String sorted(String ids) {
        String[] parts = ids.split(",");
        java.util.Arrays.sort(parts);
        return String.join(",", parts);
    }

    /**
     * Polls every 100 ms for about 10 seconds, then checks once more so that a timeout fails with
     * the message "timed out".
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue("timed out", condition.call());
    }
}
