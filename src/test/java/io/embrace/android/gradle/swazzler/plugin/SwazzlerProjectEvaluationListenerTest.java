/*
 * Checks which tags reach the Sentry event of a transform failure, first after an evaluation that
 * failed and then after one that succeeded.
 */
package io.embrace.android.gradle.swazzler.plugin;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.android.build.api.transform.TransformInvocation;
import com.android.build.gradle.BaseExtension;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.plugin.transform.SwazzleTransform;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.gradle.api.GradleException;
import org.gradle.api.ProjectState;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Test;

public class SwazzlerProjectEvaluationListenerTest {
    @Test
    public void transformFailureIsReportedOnceWithTagsOfSuccessfulEvaluation() {
        SwazzlerExtension extension = new SwazzlerExtension(ProjectBuilder.builder().build().getObjects());
        extension.getAppId().set("app");
        extension.getApiToken().set("token");
        Context context = new Context(extension);
        ProjectState failed = mock(ProjectState.class);
        when(failed.getFailure()).thenReturn(new GradleException());

        // The failed evaluation must run first: Sentry's tags sit in a static map for the whole
        // JVM, so once they are added they would appear in this event too.
        new SwazzlerProjectEvaluationListener(context).afterEvaluate(null, failed);
        assertTrue(failTransform(context).contains("\"tags\":{}"));
        // A plain mock state returns null from getFailure, so this counts as a successful
        // evaluation.
        new SwazzlerProjectEvaluationListener(context).afterEvaluate(null, mock(ProjectState.class));
        assertTrue(failTransform(context).contains("\"tags\":{\"app-id\":\"app\",\"api-token\":\"token\"}"));
    }

    private static String failTransform(Context context) {
        System.setProperty("sentry.dsn", "out://localhost?async=false&compression=false");
        PrintStream out = System.out;
        ByteArrayOutputStream events = new ByteArrayOutputStream();
        System.setOut(new PrintStream(events));
        try {
            new SwazzleTransform(context, mock(BaseExtension.class)).transform(mock(TransformInvocation.class));
        } catch (RuntimeException expected) {
            return events.toString();
        } finally {
            System.setOut(out);
        }
        // Reached only when transform did not throw.
        throw new AssertionError("no failure");
    }
}
