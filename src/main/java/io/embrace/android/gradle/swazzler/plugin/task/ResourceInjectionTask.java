/*
 * Writes a build-info.json asset holding the app id and build id into the build's intermediate
 * assets directory. onInit resolves both ids from the plugin context and the variant and fails
 * early if either is blank. onRun checks the build id again, picks whichever assets layout exists
 * on disk and serializes the two ids into the file. The appId and buildId fields carry the state
 * between the two phases, so onInit has to run before onRun.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.plugin.PluginErrorMessages;
import io.embrace.android.gradle.swazzler.util.VariantUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

public class ResourceInjectionTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension>
        extends GradleTask<Variant, AndroidExtension> {
    public static final String NAME = "resourceInjection";
    private static final Logger logger = Logger.newLogger(ResourceInjectionTask.class);

    private static final String BUILD_INFO_APP_ID = "app-id";
    private static final String BUILD_INFO_BUILD_ID = "build-id";
    private static final String FILE_BUILD_INFO_JSON = "build-info.json";

    private String appId;
    private String buildId;

    @Override
    public void onInit(Context context, AndroidExtension androidExtension, Variant variant) {
        String errorMsg = null;

        this.appId = VariantUtils.getAppIdForVariant(context.getSwazzlerExtension(), variant);
        this.buildId = context.getBuildInfo(variant).getBuildId();

        // When both ids are blank the app id check wins. A blank app id is logged and then thrown,
        // while a blank build id is thrown at once without logging.
        if (StringUtils.isBlank(appId)) {
            errorMsg = PluginErrorMessages.getNotSetAppIdError();
        } else if (StringUtils.isBlank(buildId)) {
            throw new TaskException("Build ID is null or blank.");
        }

        if (errorMsg != null) {
            logger.error(errorMsg);
            throw new TaskException(errorMsg);
        }
    }

    @Override
    public void onRun() {
        try {
            // Guards against a run where onInit never set the build id. This IllegalStateException
            // is not one of the caught types, so it propagates unwrapped.
            if (StringUtils.isBlank(this.buildId))
                throw new IllegalStateException("Build ID has not been defined.");

            writeBuildInfoFile();
        } catch (FileNotFoundException | UnsupportedEncodingException e) {
            // Only the two checked file errors are wrapped here; a TaskException from
            // writeBuildInfoFile passes through unchanged.
            throw new SwazzlerException("Failed injecting build-info file.", e);
        }
    }

    void writeBuildInfoFile() throws FileNotFoundException, UnsupportedEncodingException {
        final String buildTypePath = getBuildTypePath();

        // Uses build/intermediates/assets if it exists, otherwise build/intermediates/merged_assets
        final String intermediatesDirPath = getProject().getProjectDir().getPath() + "/build/intermediates";
        File buildInfoFile;
        // The assets layout is checked first. For flavor free and build type debug the file goes
        // to build/intermediates/assets/free/debug/build-info.json.
        if (new File(intermediatesDirPath + "/assets").exists()) {
            buildInfoFile = new File(String.format(
                    "%s/assets/%s/%s",
                    intermediatesDirPath,
                    buildTypePath,
                    FILE_BUILD_INFO_JSON
            ));
        } else if (new File(intermediatesDirPath + "/merged_assets").exists()) {
            // The merged_assets layout uses the variant name instead, so variant freeDebug gives
            // merged_assets/freeDebug/mergeFreeDebugAssets/out/build-info.json.
            buildInfoFile = new File(String.format(
                    "%s/merged_assets/%s/merge%sAssets/out/%s",
                    intermediatesDirPath,
                    variant.getName(),
                    StringUtils.capitalize(variant.getName()),
                    FILE_BUILD_INFO_JSON
            ));
        } else {
            throw new TaskException(
                    "Failed to write build-info file because asset directory could not be found.");
        }

        // Creates any missing parent directories, since the PrintWriter constructor throws
        // FileNotFoundException when the directory does not exist; the result of mkdirs is not
        // checked.
        buildInfoFile.getParentFile().mkdirs();

        // try-with-resources flushes and closes the writer even if writing throws, and an existing
        // file is truncated and overwritten.
        try (PrintWriter writer = new PrintWriter(buildInfoFile, StandardCharsets.UTF_8.toString())) {
            writer.println(generateBuildInfoJson().toString());
        }

        logger.info("Successfully wrote Embrace build info file into project.");
    }

    @SuppressWarnings("unchecked")
    JSONObject generateBuildInfoJson() {
        // JSONObject is a map, so the order of the two keys in the written JSON is not fixed.
        final JSONObject buildInfoJson = new JSONObject();
        buildInfoJson.put(BUILD_INFO_APP_ID, appId);
        buildInfoJson.put(BUILD_INFO_BUILD_ID, buildId);
        return buildInfoJson;
    }

    /**
     * Accesses the Gradle API to derive the build type path.
     *
     * @return the build type name, prefixed with "flavorName/" if the variant has a flavor
     */
    String getBuildTypePath() {
        final String buildTypeName = variant.getBuildType().getName();
        final String flavorName = variant.getFlavorName();

        // With no flavor, only the build type name is returned, e.g. "debug"; with flavor free it
        // becomes "free/debug".
        return StringUtils.isBlank(flavorName)
                ? buildTypeName
                : String.format("%s/%s", flavorName, buildTypeName);
    }
}
