/*
 * Builds the message raised when no app id is set; a blank id counts as not set.
 */
package io.embrace.android.gradle.swazzler.plugin;

public final class PluginErrorMessages {
    private PluginErrorMessages() {
    }

    public static String getNotSetAppIdError() {
        return "The Embrace app id is not set. Set appId in the swazzler extension, "
                + "or an EMBRACE_APP_ID BuildConfig field on the build type.";
    }
}
