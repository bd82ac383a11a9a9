/*
 * Holds one build's plugin state: the swazzler extension and a build id per variant, made once and
 * then shared by every caller that asks for the same variant name.
 */
package io.embrace.android.gradle.swazzler;

import com.android.build.gradle.api.BaseVariant;

import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * State shared by the plugin's parts for one build.
 */
public class Context {
    private final SwazzlerExtension swazzlerExtension;
    private final Map<String, BuildInfo> buildInfos = new ConcurrentHashMap<>();

    public Context(SwazzlerExtension swazzlerExtension) {
        this.swazzlerExtension = swazzlerExtension;
    }

    public SwazzlerExtension getSwazzlerExtension() {
        return swazzlerExtension;
    }

    /**
     * @return the variant's build info, made on the first call in this build
     */
    public BuildInfo getBuildInfo(BaseVariant variant) {
        // Keyed by variant name, so two calls for "freeDebug" return the same BuildInfo and id;
        // computeIfAbsent on the concurrent map makes only one even when callers race.
        return buildInfos.computeIfAbsent(variant.getName(), name -> new BuildInfo());
    }

    public static class BuildInfo {
        private final String buildId = UUID.randomUUID().toString();

        public String getBuildId() {
            return buildId;
        }
    }
}
