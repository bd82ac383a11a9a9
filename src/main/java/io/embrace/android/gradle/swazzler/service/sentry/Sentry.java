/*
 * Reports a failure to Sentry with tags collected process-wide: addGlobalTag stores them in a
 * static map, and each sendException copies them onto its client just before sending.
 */
package io.embrace.android.gradle.swazzler.service.sentry;

import io.embrace.android.gradle.swazzler.Context;
import io.sentry.SentryClient;
import io.sentry.SentryClientFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reports errors to Sentry. The DSN comes from the {@code SENTRY_DSN} environment variable or the
 * {@code sentry.dsn} system property; unset, nothing is sent.
 */
public final class Sentry {
    private static final Map<String, String> globalTags = new ConcurrentHashMap<>();

    private final SentryClient client = SentryClientFactory.sentryClient();

    public static Sentry newInstance(Context context) {
        return new Sentry();
    }

    public static void addGlobalTag(String key, String value) {
        // ConcurrentHashMap rejects null values, so a missing value is skipped rather than
        // throwing.
        if (value != null)
            globalTags.put(key, value);
    }

    public void sendException(Exception exception) {
        globalTags.forEach(client::addTag);
        client.sendException(exception);
        client.closeConnection();
    }
}
