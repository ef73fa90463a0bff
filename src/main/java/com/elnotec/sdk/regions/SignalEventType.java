package com.elnotec.sdk.regions;

public enum SignalEventType {
    ENTRY, EXIT, PROXIMITY, PLACE
}
