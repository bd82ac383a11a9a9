/*
 * Resolves an app id, preferring an EMBRACE_APP_ID build config field on the variant's build type
 * and otherwise using the extension's app id, which is also the only source when the variant is
 * null.
 */
package io.embrace.android.gradle.swazzler.util;

import com.android.build.gradle.api.ApplicationVariant;
import com.android.builder.model.ClassField;

import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;

import org.apache.commons.lang3.StringUtils;

public class VariantUtils {
    private VariantUtils() {
    }

    private static final String BUILDTYPE_BUILDCONFIG_APP_ID_KEY = "EMBRACE_APP_ID";

    public static String getAppIdForVariant(SwazzlerExtension swazzlerExtension,
                                            ApplicationVariant variant) {
        // Get the app-id for the Variant
        final String appId;
        if (variant != null) {
            // Attempt to get from BuildConfig, if variant was provided
            ClassField appIdClassField = variant.getBuildType()
                    .getBuildConfigFields()
                    .get(BUILDTYPE_BUILDCONFIG_APP_ID_KEY);
            if (appIdClassField != null) {
                // Build config values are Java literals, so a value written as "abc" in quotes
                // yields abc; a value without surrounding quotes is kept as it is.
                appId = StringUtils.unwrap(appIdClassField.getValue(), '"');
            } else {
                // Fall back to extension
                appId = swazzlerExtension.getAppId().getOrNull();
            }
        } else {
            // Get from extension
            appId = swazzlerExtension.getAppId().getOrNull();
        }
        // Returns null when neither the build config field nor the extension supplies an id.
        return appId;
    }
}
