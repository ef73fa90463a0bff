/*
 * Holds an event's type and creation time. The no-argument constructor leaves both for a subclass
 * to set.
 */
package com.elnotec.sdk.logging;

import com.elnotec.system.util.Clock;

public class LogEntry {
    protected String type;
    protected double timestamp;

    protected LogEntry(String type) {
        this.type = type;
        timestamp = Clock.now();
    }
    protected LogEntry() {

    }
}
