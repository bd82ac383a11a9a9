/*
 * Sets up the plugin on an Android app project: the swazzler extension inside a shared Context, a
 * project evaluation listener, the swazzle transform, and for each application variant a resource
 * injection task that runs after assets merge and before every APK is packaged.
 */
package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApkVariantOutput;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.plugin.task.ResourceInjectionTask;
import io.embrace.android.gradle.swazzler.plugin.transform.SwazzleTransform;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.Plugin;
import org.gradle.api.Project;

/**
 * The plugin Gradle starts; apply it after {@code com.android.application}.
 */
public class SwazzlerPlugin implements Plugin<Project> {
    @Override
    @SuppressWarnings("unchecked")
    public void apply(Project project) {
        final Context context = new Context(
                project.getExtensions().create("swazzler", SwazzlerExtension.class, project.getObjects()));
        project.getGradle().addProjectEvaluationListener(new SwazzlerProjectEvaluationListener(context));

        // getByType throws if the Android application plugin has not yet added its extension,
        // which is why the order of the plugins matters.
        final AppExtension android = project.getExtensions().getByType(AppExtension.class);
        android.registerTransform(new SwazzleTransform(context, android));
        // all() runs the action for variants that already exist and for each one added later.
        android.getApplicationVariants().all(variant -> {
            ResourceInjectionTask<ApplicationVariant, AppExtension> task = project.getTasks().create(
                    ResourceInjectionTask.NAME + StringUtils.capitalize(variant.getName()), ResourceInjectionTask.class);
            task.init(context, android, variant);
            task.dependsOn(variant.getMergeAssets());
            variant.getOutputs().forEach(output -> ((ApkVariantOutput) output).getPackageApplication().dependsOn(task));
        });
    }
}
