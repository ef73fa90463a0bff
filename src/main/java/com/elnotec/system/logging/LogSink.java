package com.elnotec.system.logging;

/**
 * Destination of the messages Logger2 lets through
 */
public interface LogSink {

    void verbose(String message);

    void debug(String message);

    void info(String message);

    void warn(String message);

    void error(String message, Exception exception);
}
