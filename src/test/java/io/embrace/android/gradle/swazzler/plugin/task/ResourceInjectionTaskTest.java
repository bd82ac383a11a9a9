/*
 * Runs the resource injection task on a ProjectBuilder project with a mocked variant and build
 * type, checking where build-info.json goes, which app id wins, and that a blank id stops init.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.builder.model.BuildType;
import com.android.builder.model.ClassField;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.plugin.PluginErrorMessages;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;

import java.io.File;
import java.io.FileReader;
import java.util.Collections;

import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

public class ResourceInjectionTaskTest {
    private final Project project = ProjectBuilder.builder().build();
    private final SwazzlerExtension extension = new SwazzlerExtension(project.getObjects());
    private final Context context = new Context(extension);
    private final BuildType buildType = mock(BuildType.class);
    private final ApplicationVariant variant = mock(ApplicationVariant.class);
    /**
     * Created through the task container, because Gradle does not allow tasks to be built with
     * new.
     */
    @SuppressWarnings("unchecked")
    private final ResourceInjectionTask<ApplicationVariant, AppExtension> task =
            project.getTasks().create("inject", ResourceInjectionTask.class);

    @Test
    public void buildInfoGoesToTheFlavorsAssetsWithTheBuildTypeFieldWinning() throws Exception {
        extension.getAppId().set("extension");
        ClassField field = mock(ClassField.class);
        // BuildConfig field values are Java source, so the string arrives quoted; the assertion
        // below expects the quotes gone.
        when(field.getValue()).thenReturn("\"field\"");
        when(buildType.getName()).thenReturn("debug");
        when(buildType.getBuildConfigFields()).thenReturn(Collections.singletonMap("EMBRACE_APP_ID", field));
        when(variant.getName()).thenReturn("freeDebug");
        when(variant.getFlavorName()).thenReturn("free");
        when(variant.getBuildType()).thenReturn(buildType);
        // The Android extension is passed as null; both cases run without it.
        task.init(context, null, variant);
        new File(project.getProjectDir(), "build/intermediates/assets").mkdirs();
        task.onRun();
        try (FileReader reader = new FileReader(
                new File(project.getProjectDir(), "build/intermediates/assets/free/debug/build-info.json"))) {
            JSONObject buildInfo = (JSONObject) new JSONParser().parse(reader);
            assertEquals("field", buildInfo.get("app-id"));
            // Same id because Context caches BuildInfo by variant name, and the mock variant is
            // named freeDebug on both calls.
            assertEquals(context.getBuildInfo(variant).getBuildId(), buildInfo.get("build-id"));
        }
    }

    @Test
    public void blankAppIdIsNotSetError() {
        // A single space: blank counts as not set, and the mock build type returns Mockito's
        // default empty map of fields, so no other id exists.
        extension.getAppId().set(" ");
        when(variant.getName()).thenReturn("debug");
        when(variant.getBuildType()).thenReturn(buildType);
        try {
            task.init(context, null, variant);
            throw new AssertionError("no error");
        } catch (TaskException e) {
            assertEquals(PluginErrorMessages.getNotSetAppIdError(), e.getMessage());
        }
    }
}
