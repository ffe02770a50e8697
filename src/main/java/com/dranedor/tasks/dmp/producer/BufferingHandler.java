package com.dranedor.tasks.dmp.producer;

import com.dranedor.tasks.dmp.Handler;
import com.dranedor.tasks.dmp.batch.BatchHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Simple wrapper around handler.
 * 
 * Collects messages and hands them off in batches of messageBufferSize.
 * 
 */

public class BufferingHandler<T> implements Handler<T> {

    private static final Logger LOGGER = LogManager.getLogger(BufferingHandler.class);
    private final int messageBufferSize;
    private List<T> messageBuffer = new ArrayList<>();
    private final BatchHandler<T> handler;

    public BufferingHandler(int messageBufferSize, BatchHandler<T> handler) {
        this.messageBufferSize = messageBufferSize;
        this.handler = handler;
    }

    /** Append message to buffer and run if necessary */
    @Override
    public void handle(T t) {
        // Nulls are dropped so they never reach the batch handler or count toward the batch size.
        if (t == null) {
            LOGGER.debug("ignoring null");
            return;
        }
        messageBuffer.add(t);
        // A size of zero or less flushes on every message. With size 10000, the 10000th message
        // triggers the hand-off.
        if (messageBuffer.size() >= messageBufferSize) {
            handleBatch();
        }
    }

    /** Empty buffer and hand it off */
    public void handleBatch() {
        // Skipping empty buffers means callers can flush unconditionally after a load.
        if (messageBuffer.isEmpty()) {
            return;
        }

        LOGGER.debug("handleBatch of {} entries", messageBuffer.size());
        handler.handle(messageBuffer);
        // The handed-off list is replaced rather than cleared, so the batch handler may keep the
        // list it was given.
        messageBuffer = new ArrayList<>();
    }
}
