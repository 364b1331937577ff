/*
 * Writes each audit entry as one line to this class's own SLF4J logger: ERROR entries go at error
 * level and all others at info level.
 */
package com.pb.spectrum.api.audit.log;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes audit entries to a logger of their own.
 */
public final class AuditLogger {

    public enum Level { INFO, ERROR }

    private static final Logger logger = LoggerFactory.getLogger(AuditLogger.class);

    private AuditLogger() {
    }

    public static void log(Level level, String module, String event, String objectType, String... tags) {
        String format = "module={} event={} objectType={} tags={}";
        // Tags are passed through Arrays.toString, so the single tag Configuration prints as
        // tags=[Configuration].
        Object[] arguments = {module, event, objectType, Arrays.toString(tags)};
        if (level == Level.ERROR) {
            logger.error(format, arguments);
        } else {
            logger.info(format, arguments);
        }
    }

}
