/*
 * Starts the producer process by building the Spring context from its classpath XML file, then
 * keeps the main thread alive by sleeping in one-minute steps.
 */
package com.dranedor.tasks.dmp.producer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public final class DmpProducerStartupTask {

    private static final int WAIT_TIME_MILIS = 60 * 1000;
    private static final Logger LOG = LogManager.getLogger(DmpProducerStartupTask.class);

    /**
     * Process-wide debug id; ProducerCampaignCacheManager.init overwrites it with the configured
     * value or NO-DEBUG.
     */
    public static String debugIds = "NO-DEBUG";

    private DmpProducerStartupTask() {
    }

    public static void main(String[] args) {

        int exitCode = 0;
        try {

            @SuppressWarnings("unused")
            ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("dranedor-dmp-producer-context.xml");

            while (true) {
                Thread.sleep(WAIT_TIME_MILIS);
            }

        } catch (Throwable t) {
            // Any throwable, including an interrupt of the sleep above, ends the JVM in the
            // finally block with exit code 1.
            LOG.error("Exception caught", t);
            exitCode = 1;
        } finally {
            // Shutdown the JVM
            Runtime.getRuntime().exit(exitCode);
        }
    }
}
