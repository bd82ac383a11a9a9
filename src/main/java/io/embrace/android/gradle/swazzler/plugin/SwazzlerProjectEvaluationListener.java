package io.embrace.android.gradle.swazzler.plugin;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.service.sentry.Sentry;
import io.embrace.android.gradle.swazzler.util.VariantUtils;

import org.apache.commons.lang3.Validate;
import org.gradle.api.Project;
import org.gradle.api.ProjectEvaluationListener;
import org.gradle.api.ProjectState;

/**
 * Listens for the evaluation of the project, and when it completes without failure invokes
 * the setGlobalSentryTags method.
 */
final class SwazzlerProjectEvaluationListener implements ProjectEvaluationListener {
    private static final String SENTRY_TAG_APP_ID = "app-id";
    private static final String SENTRY_TAG_API_TOKEN = "api-token";

    private final Context context;

    /**
     * Constructor.
     *
     * @param context Context instance
     */
    SwazzlerProjectEvaluationListener(Context context) {
        Validate.notNull(context, "Context is null.");
        this.context = context;
    }

    /**
     * Does nothing.
     *
     * @param project Project instance
     */
    public void beforeEvaluate(Project project) {
        // do nothing
    }

    /**
     * Calls the setGlobalSentryTags method if the evaluation succeeded. Any exception thrown is reported to Sentry
     * and then rethrown.
     *
     * @param project      Project instance
     * @param projectState ProjectState instance
     */
    public void afterEvaluate(Project project, ProjectState projectState) {
        try {
            // Tags are set only when evaluation succeeded; after a failed evaluation this method
            // does nothing and adds no further exception of its own.
            if (projectState.getFailure() == null)
                setGlobalSentryTags();
        } catch (Exception e) {
            Sentry.newInstance(context).sendException(e);
            // The exception is reported to Sentry before it is rethrown, so it is recorded and
            // Gradle still sees the original failure.
            throw e;
        }
    }

    /**
     * Globally sets the tags that will be included on any potential Sentry events that might be sent during execution.
     */
    private void setGlobalSentryTags() {
        final SwazzlerExtension swazzlerExtension = context.getSwazzlerExtension();
        // Passing a null variant means the app id comes only from the extension and never from a
        // build type's BuildConfig field.
        Sentry.addGlobalTag(SENTRY_TAG_APP_ID, VariantUtils.getAppIdForVariant(swazzlerExtension, null));
        // getOrNull turns an unset token into a null tag value instead of throwing.
        Sentry.addGlobalTag(SENTRY_TAG_API_TOKEN, swazzlerExtension.getApiToken().getOrNull());
    }
}
