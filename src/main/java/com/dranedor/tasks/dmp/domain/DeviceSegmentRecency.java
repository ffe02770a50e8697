/*
 * Immutable value pairing a device key with its per-segment recency text, buffered and handed to
 * the segment recency handler.
 */
package com.dranedor.tasks.dmp.domain;

public class DeviceSegmentRecency {
    public final String typeAndDeviceId;
    public final String recencyBySegment;

    public DeviceSegmentRecency(String typeAndDeviceId, String recencyBySegment) {
        this.typeAndDeviceId = typeAndDeviceId;
        this.recencyBySegment = recencyBySegment;

    }
}
