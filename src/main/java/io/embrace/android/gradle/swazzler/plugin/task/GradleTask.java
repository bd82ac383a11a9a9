/*
 * Base for the plugin's variant tasks: init must be called after the task is created and before it
 * runs, and it stores the variant before calling the subclass's onInit, which may fail early;
 * Gradle's task action then calls onRun.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.BaseExtension;
import com.android.build.gradle.api.BaseVariant;

import io.embrace.android.gradle.swazzler.Context;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;

public abstract class GradleTask<Variant extends BaseVariant, AndroidExtension extends BaseExtension>
        extends DefaultTask {
    protected Variant variant;

    public void init(Context context, AndroidExtension androidExtension, Variant variant) {
        this.variant = variant;
        onInit(context, androidExtension, variant);
    }

    public abstract void onInit(Context context, AndroidExtension androidExtension, Variant variant);

    public abstract void onRun();

    @TaskAction
    public void run() {
        onRun();
    }
}
