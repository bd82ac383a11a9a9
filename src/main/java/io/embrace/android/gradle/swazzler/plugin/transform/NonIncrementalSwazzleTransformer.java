/*
 * Runs a full transform: after clearing the outputs it treats every jar, and every regular file
 * under each input directory, as added, so all of them are written again.
 */
package io.embrace.android.gradle.swazzler.plugin.transform;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javassist.ClassPool;

/**
 * Deletes all outputs, then swazzles every input.
 */
class NonIncrementalSwazzleTransformer extends SwazzleTransformer {
    NonIncrementalSwazzleTransformer(Context context, SwazzleTransform transform, ClassPool classPool, Swazzler swazzler) {
        super(context, transform, classPool, swazzler);
    }

    @Override
    void run(TransformInvocation transformInvocation) throws Exception {
        // Clearing first removes the outputs of inputs that no longer exist, which the loops below
        // would never visit.
        transformInvocation.getOutputProvider().deleteAll();
        for (TransformInput input : transformInvocation.getInputs()) {
            for (JarInput jarInput : input.getJarInputs())
                processJar(transformInvocation.getOutputProvider(), jarInput, Status.ADDED);
            for (DirectoryInput directoryInput : input.getDirectoryInputs()) {
                // Files.walk keeps directories open while it streams, so try-with-resources closes
                // it; directories are filtered out because only files get outputs.
                try (Stream<Path> paths = Files.walk(directoryInput.getFile().toPath())) {
                    processDirectory(transformInvocation.getOutputProvider(), directoryInput, paths
                            .filter(Files::isRegularFile)
                            .collect(Collectors.toMap(Path::toFile, path -> Status.ADDED)));
                }
            }
        }
    }
}
