/*
 * Loads the swazzle rules from a JSON resource on the plugin's classpath and hands them out as a
 * map from call key to hook.
 */
package io.embrace.android.gradle.swazzler.compile.manifest;

import io.embrace.android.gradle.swazzler.Context;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The swazzle rules: each maps a method call, "owner.name" and its JVM descriptor, to the static hook
 * method, "class.method", to call instead.
 */
public class SwazzleManifest {
    private final Map<String, String> hooks;

    public SwazzleManifest(Map<String, String> hooks) {
        this.hooks = hooks;
    }

    @SuppressWarnings("unchecked")
    public static SwazzleManifest buildManifest(Context context) throws IOException, ParseException {
        // The resource comes from the plugin's own classpath, and the cast below is unchecked, so
        // a value that isn't a string fails only when a caller reads it as a String.
        try (Reader reader = new InputStreamReader(
                SwazzleManifest.class.getResourceAsStream("/swazzle-manifest.json"), StandardCharsets.UTF_8)) {
            return new SwazzleManifest((Map<String, String>) new JSONParser().parse(reader));
        }
    }

    public Map<String, String> getHooks() {
        return hooks;
    }
}
