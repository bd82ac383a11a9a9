/*
 * Handles a build where the Android transform reports what changed, so each input's status decides
 * whether its output is kept, rewritten or deleted.
 */
package io.embrace.android.gradle.swazzler.plugin.transform;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler;

import javassist.ClassPool;

/**
 * Swazzles the added and changed inputs, and deletes the outputs of the removed ones.
 */
class IncrementalSwazzleTransformer extends SwazzleTransformer {
    IncrementalSwazzleTransformer(Context context, SwazzleTransform transform, ClassPool classPool, Swazzler swazzler) {
        super(context, transform, classPool, swazzler);
    }

    @Override
    void run(TransformInvocation transformInvocation) throws Exception {
        for (TransformInput input : transformInvocation.getInputs()) {
            for (JarInput jarInput : input.getJarInputs())
                processJar(transformInvocation.getOutputProvider(), jarInput, jarInput.getStatus());
            for (DirectoryInput directoryInput : input.getDirectoryInputs())
                processDirectory(transformInvocation.getOutputProvider(), directoryInput, directoryInput.getChangedFiles());
        }
    }
}
