/*
 * Thin wrapper over Gradle's logger for a class: info messages show only when Gradle runs with
 * --info or --debug, while errors always show.
 */
package io.embrace.android.gradle.swazzler;

import org.gradle.api.logging.Logging;

public final class Logger {
    private final org.gradle.api.logging.Logger logger;

    private Logger(Class<?> type) {
        this.logger = Logging.getLogger(type);
    }

    public static Logger newLogger(Class<?> type) {
        return new Logger(type);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void error(String message) {
        logger.error(message);
    }
}
