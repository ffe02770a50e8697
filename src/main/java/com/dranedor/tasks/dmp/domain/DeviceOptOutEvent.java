/*
 * Immutable value pairing a device key with an integer opt-out type, for opt-out batch handling.
 */
package com.dranedor.tasks.dmp.domain;

public class DeviceOptOutEvent {
    public final String typeAndDeviceId;
    public final int optOutType;

    public DeviceOptOutEvent(String typeAndDeviceId, int optOutType) {
        this.typeAndDeviceId = typeAndDeviceId;
        this.optOutType = optOutType;

    }
}
