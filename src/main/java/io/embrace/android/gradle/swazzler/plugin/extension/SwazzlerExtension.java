/*
 * Build-script settings for the plugin, read through lazy Gradle properties: each is unset until
 * the script calls set on it, and it is read only when the build needs it.
 */
package io.embrace.android.gradle.swazzler.plugin.extension;

import org.gradle.api.model.ObjectFactory;
import org.gradle.api.provider.Property;

public class SwazzlerExtension {
    private final Property<String> appId;
    private final Property<String> apiToken;

    public SwazzlerExtension(ObjectFactory objectFactory) {
        this.appId = objectFactory.property(String.class);
        this.apiToken = objectFactory.property(String.class);
    }

    public Property<String> getAppId() {
        return appId;
    }

    public Property<String> getApiToken() {
        return apiToken;
    }
}
