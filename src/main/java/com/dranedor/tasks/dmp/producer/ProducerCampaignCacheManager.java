/*
 * Moves device opt-out and segment recency rows from paged loaders into buffered batch handlers,
 * and decides when segment data is reloaded in full. Spring calls init once to build both buffers,
 * load audiences, run a full segment load and an opt-out catch-up, then release a latch. Each
 * minute scheduledCacheReload waits on that latch, reloads audiences, asks FullReloadCondition
 * whether to reset the segment watermark, and loads rows past the stored serial numbers. A weekly
 * task runs the old-data deletion policy.
 */
package com.dranedor.tasks.dmp.producer;

import com.dranedor.retargeting.redis.SimpleClientFactory;
import com.dranedor.tasks.dmp.CountAndIndex;
import com.dranedor.tasks.dmp.DeleteOldDataPolicy;
import com.dranedor.tasks.dmp.DeviceIdOptOutJdbcLoader;
import com.dranedor.tasks.dmp.DeviceSegmentRecencyJdbcLoader;
import com.dranedor.tasks.dmp.PerformanceTimer;
import com.dranedor.tasks.dmp.batch.DeviceSegmentRecencyHandler;
import com.dranedor.tasks.dmp.batch.OptOutHandler;
import com.dranedor.tasks.dmp.consumer.AudienceCache;
import com.dranedor.tasks.dmp.consumer.AudienceCacheManager;
import com.dranedor.tasks.dmp.domain.DeviceOptOutEvent;
import com.dranedor.tasks.dmp.domain.DeviceSegmentRecency;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ProducerCampaignCacheManager {
    private static final Logger LOGGER = LogManager.getLogger(ProducerCampaignCacheManager.class);

    /**
     * Batch size for both buffering handlers; defaults to 10000 when the property is absent.
     */
    @Value("${dmp.jms.buffer.size:10000}")
    private int messageBufferSize;


    @Autowired
    private AudienceCacheManager audienceCacheManager;


    @Autowired
    private DeviceIdOptOutJdbcLoader deviceIdOptOutLoader;
    
    @Autowired
    private OptOutHandler ooHandler;   

    /**
     * Built in init from messageBufferSize and ooHandler rather than injected, so it is null until
     * init runs.
     */
    private BufferingHandler<DeviceOptOutEvent> ooBufHandler;


    @Autowired
    private DeviceSegmentRecencyJdbcLoader segRecencyLoader;
    @Autowired
    private DeviceSegmentRecencyHandler segRecencyHandler;
    private BufferingHandler<DeviceSegmentRecency> segRecBufHandler;

    /**
     * Released once at the end of init; scheduledCacheReload blocks on it, so no scheduled run
     * starts before the initial load finishes.
     */
    final CountDownLatch initCompleted = new CountDownLatch(1);

    
    /**
     * Holds the audience cache from the previous reload so the next reload can tell whether
     * anything changed.
     */
    private AtomicReference<AudienceCache> audienceCacheReference = new AtomicReference<AudienceCache>();


    @Autowired
    private FullReloadCondition fullReloadCondition;
    
    @Value("${dmp.ttl.days}")
    private int ttlDays;
    
    @Value("${dmp.debug.id}")
    private String debugId;
    
    @Autowired
    private SimpleClientFactory clientFactoryDmp;
    
    
    /**
     * Serial-number watermarks: each load asks for rows past these values and stores the serial
     * number the loader returns; 0 means start from the beginning, which for segments counts as a
     * full reload.
     */
    long lastProcessedSegRec = 0;
    long lastProcessedOptOut = 0;
    

    /**
     * Initialize data.
     * 
     * Must be called before init_complete released.
     * 
     */
    @PostConstruct
    public void init() throws InterruptedException {
        if (StringUtils.isBlank(debugId)) {
            DmpProducerStartupTask.debugIds = "NO-DEBUG";
        } else {
            DmpProducerStartupTask.debugIds = debugId;
        }

        segRecBufHandler = new BufferingHandler<DeviceSegmentRecency>(messageBufferSize, segRecencyHandler);
        ooBufHandler = new BufferingHandler<DeviceOptOutEvent>(messageBufferSize, ooHandler);

        LOGGER.info("start init debugId: {}", debugId);

        reloadAudienceCache();
        // Recording the audience change before the full segment load below makes the load's
        // completion time later, so the first scheduled run does not see a pending audience
        // change.
        fullReloadCondition.updateAudienceChangeTime();
        lastProcessedSegRec = 0;
        reloadDeviceSegments();
        
        lastProcessedOptOut = 0;
        incrementalOptOut();
        
        initCompleted.countDown();
        LOGGER.info("init completed ");
    }

    /**
     * 604800000 ms is 7 days, counted from the end of one run to the start of the next; exceptions
     * are logged so the method returns normally.
     */
    @Scheduled(fixedDelay = 604800000)
    public void deleteOldData() {
        try {
            DeleteOldDataPolicy deleteOldDataPolicy = new DeleteOldDataPolicy(clientFactoryDmp, ttlDays);
            LOGGER.info("start deleteOldData");
            PerformanceTimer pTimer = new PerformanceTimer();
            long numDeleted = deleteOldDataPolicy.deleteOldEntries();
            LOGGER.info("finished deleteOldData  numDeleted {} {}", numDeleted, pTimer.formatDailyPerformance(numDeleted));
        } catch (Exception e) {
            LOGGER.error("errors during deleting old entries", e);
        }
    }    
    
    
    private void incrementalOptOut() {
        LOGGER.info("start incrementalOptOut lastProcessedOptOut: {}", lastProcessedOptOut);
        PerformanceTimer pTimer = new PerformanceTimer();

        
        long count = 0;
        boolean done  = false;
        CountAndIndex countAndIndex;
        do {
            // Example with a page size of 1000: pages of 1000, 1000 and 400 rows take three calls,
            // end the loop, give a count of 2400 and leave the watermark at the last page's serial
            // number.
            countAndIndex = deviceIdOptOutLoader.load(ooBufHandler, lastProcessedOptOut);
            // a page shorter than the loader's page size is the last one
            if (countAndIndex.count < deviceIdOptOutLoader.pageSize) {
                done = true;
            }
            lastProcessedOptOut = countAndIndex.serialNo;
            count += countAndIndex.count;
        } while (!done);
        
        // Hands off whatever the last partial page left in the buffer below the batch size.
        ooBufHandler.handleBatch();
        LOGGER.info("end incrementalOptOut lastProcessedOptOut: {} {}", lastProcessedOptOut, pTimer.formatPerformance(count));
    }

    @Scheduled(fixedDelay = 60000)
    public void scheduledCacheReload() throws InterruptedException {
        try {
            LOGGER.info("scheduledCacheReload");
            initCompleted.await();
            // reload the audiences first and notify fullReloadCondition when
            // the state changes
            boolean audienceHasChanged = reloadAudienceCache();
            if (audienceHasChanged) {
                fullReloadCondition.updateAudienceChangeTime();
            }

            // Should we do full-reload based on the time lapsed since the last
            // reload
            // Whenever the full reload happens the lastFullReloadTime should
            // be updated

            boolean shouldFullReload = fullReloadCondition.shouldForceFullReload();

            // The full-reload decision is already taken, so the opt-out catch-up runs the same
            // either way.
            incrementalOptOut();
            
            // Resetting the watermark to 0 makes reloadDeviceSegments treat this run as full and
            // then update lastFullReloadTime.
            if (shouldFullReload) {
                LOGGER.info("full reloading devices");
                // full reload accoring to policy
                // SegRec reload includes full reload
                lastProcessedSegRec = 0;
            }

            reloadDeviceSegments();

            LOGGER.debug("scheduled task finished");
        } catch (Exception e) {
            LOGGER.error("", e);
        }
    }

    public boolean reloadAudienceCache() {

        LOGGER.info("start reloading audience cache");

        try {

            AudienceCache existingAudienceCache = audienceCacheReference.get();
            audienceCacheManager.reloadCache();
            AudienceCache audienceCache = audienceCacheManager.getAudienceCache();

            // On the first call the reference is still empty, so the new cache is compared against
            // null.
            boolean noChanges = audienceCache.equals(existingAudienceCache);

            audienceCacheReference.set(audienceCache);

            if (noChanges) {
                LOGGER.info("no changes in audiences, nothing to do");
                return false;
            } else {
                LOGGER.info("there are changed audiences");
                return true;
            }

        } catch (Exception ex) {
            LOGGER.error("Unable to load audience cache", ex);
        }
        // Reached only when loading failed; this reports no change and leaves the previous cache
        // in the reference.
        LOGGER.info("end reloading audience cache");
        return false;
    }

    private void reloadDeviceSegments() throws InterruptedException {
        LOGGER.info("start loading segments recency lastProcessedSegRec: {}", lastProcessedSegRec);
         PerformanceTimer pTimer = new PerformanceTimer();

        // Decided before the loop, which overwrites lastProcessedSegRec.
        boolean fullReload = lastProcessedSegRec == 0;
        long count = 0;
        boolean done  = false;
        CountAndIndex countAndIndex;
        do {
            countAndIndex = segRecencyLoader.load(segRecBufHandler, lastProcessedSegRec);
            // a page shorter than the loader's page size is the last one
            if (countAndIndex.count < segRecencyLoader.pageSize) {
                done = true;
            }
            lastProcessedSegRec = countAndIndex.serialNo;
            count += countAndIndex.count;
        } while (!done);
        
        segRecBufHandler.handleBatch();
        
        //update lastFullReloadTime only after a full reload
        if (fullReload) {
            // Reached only if every page and the final batch completed without throwing, so a
            // failed full load does not count as a full reload.
            fullReloadCondition.updateLastFullReloadTime();
        }
        LOGGER.info("end reloadDeviceSegments lastProcessedSegRec: {} {}", lastProcessedSegRec, pTimer.formatDailyPerformance(count));
    }   
}
