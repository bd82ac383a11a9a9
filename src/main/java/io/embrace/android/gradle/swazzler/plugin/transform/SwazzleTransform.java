/*
 * Rewrites compiled classes from the project, its subprojects and external libraries, using a
 * Javassist class pool and a Swazzler built from the swazzle manifest. The constructor creates the
 * pool and the Swazzler once. Each transform call first appends the boot classpath, the inputs and
 * the referenced inputs to that shared pool so that referenced types can be resolved. It then
 * hands the invocation to an incremental or a non-incremental transformer, depending on what
 * Gradle requests for that run. Any failure during a run is wrapped, reported to Sentry and
 * rethrown.
 */
package io.embrace.android.gradle.swazzler.plugin.transform;

import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.gradle.BaseExtension;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler;
import io.embrace.android.gradle.swazzler.service.sentry.Sentry;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javassist.ClassPool;
import javassist.NotFoundException;

import org.apache.commons.lang3.Validate;

/**
 * Gradle {@link Transform} implementation for Swazzler.  This is the driver class for swazzling method calls.
 */
public class SwazzleTransform extends Transform {
    private static final Logger logger = Logger.newLogger(SwazzleTransform.class);

    static final String NAME = "swazzle";
    /**
     * Input and output types are both limited to CLASSES, so the transform consumes and produces
     * only class files.
     */
    static final Set<QualifiedContent.ContentType> INPUT_TYPES = Collections.unmodifiableSet(
            new HashSet<QualifiedContent.ContentType>(Collections.singleton(QualifiedContent.DefaultContentType.CLASSES))
    );
    static final Set<QualifiedContent.ContentType> OUTPUT_TYPES = Collections.unmodifiableSet(
            new HashSet<QualifiedContent.ContentType>(Collections.singleton(QualifiedContent.DefaultContentType.CLASSES))
    );
    /**
     * These scopes mean dependency classes from subprojects and external libraries reach this
     * transform as inputs alongside the project's own classes.
     */
    static final Set<QualifiedContent.Scope> SCOPES = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList(QualifiedContent.Scope.PROJECT, QualifiedContent.Scope.SUB_PROJECTS, QualifiedContent.Scope.EXTERNAL_LIBRARIES)
    ));

    final Context context;
    final BaseExtension androidExtension;
    final ClassPool classPool;
    final Swazzler swazzler;

    /**
     * Constructor.
     *
     * @param context          Context instance
     * @param androidExtension BaseExtension instance
     * @throws SwazzleTransformException if an exception is thrown while initializing the instance
     */
    public SwazzleTransform(Context context, BaseExtension androidExtension) throws SwazzleTransformException {
        // The null checks sit outside the try block, so a null argument surfaces as the exception
        // from Validate rather than as a SwazzleTransformException.
        Validate.notNull(context, "Context is null.");
        Validate.notNull(androidExtension, "Android Extension instance is null.");
        
        try {
            this.context = context;
            this.androidExtension = androidExtension;
            // Passing true starts the pool with the system class path. The same pool is shared
            // with the Swazzler and the transformers, and each transform call appends further
            // paths to it.
            this.classPool = new ClassPool(true);
            this.swazzler = new Swazzler(context, SwazzleManifest.buildManifest(context), classPool);
        } catch (Exception e) {
            // Manifest building or Swazzler construction can fail in any way; every such failure
            // is turned into this single checked exception type.
            throw new SwazzleTransformException("An exception was thrown while initializing the SwazzleTransform instance.", e);
        }
    }

    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        return INPUT_TYPES;
    }

    @Override
    public Set<QualifiedContent.ContentType> getOutputTypes() {
        return OUTPUT_TYPES;
    }

    @Override
    public Set<QualifiedContent.Scope> getScopes() {
        return SCOPES;
    }

    @Override
    public boolean isIncremental() {
        // This only tells Gradle that incremental runs are accepted; whether a given run is
        // incremental is decided per invocation inside transform.
        return true;
    }

    @Override
    public final String getName() {
        return NAME;
    }

    /**
     * Entry point for Swazzle transform.  Gradle calls this method to start transformation of the app's compiled classes.
     *
     * @param transformInvocation TransformInvocation instance
     */
    @Override
    public final void transform(TransformInvocation transformInvocation) {
        try {
            try {
                final long t0 = System.currentTimeMillis();

                logger.info("Populating class pool from input dependencies.");
                // The boot classpath is registered first. appendClassPath adds to the end of the
                // search order, so when a class name exists in several places, the earliest
                // registered path wins.
                registerPathsWithClassPool(androidExtension.getBootClasspath().stream().map(Object::toString).collect(Collectors.toList()));
                registerInputsWithClassPool(transformInvocation.getInputs());
                // Referenced inputs are read but not transformed; they are registered so that
                // types they define can still be resolved while rewriting.
                registerInputsWithClassPool(transformInvocation.getReferencedInputs());
                logger.info(String.format("All input dependencies successfully added to the class pool in %dms.", System.currentTimeMillis() - t0));
            } catch (NotFoundException e) {
                throw new SwazzleTransformException("An exception was thrown while attempting to register dependencies with the class pool.", e);
            }

            SwazzleTransformer swazzleTransformer;
            // Gradle can ask for a full run even though isIncremental returns true, and that case
            // uses the non-incremental transformer.
            if (transformInvocation.isIncremental()) {
                logger.info("Executing swazzle transformer: INCREMENTAL");
                swazzleTransformer = new IncrementalSwazzleTransformer(context, this, classPool, swazzler);
            } else {
                logger.info("Executing swazzle transformer: NON-INCREMENTAL");
                swazzleTransformer = new NonIncrementalSwazzleTransformer(context, this, classPool, swazzler);
            }

            swazzleTransformer.run(transformInvocation);
        } catch (Exception e) {
            // This catch also receives the SwazzleTransformException thrown for class pool
            // failures, so those arrive wrapped twice. Every failure is sent to Sentry before
            // being rethrown.
            SwazzleTransformException exception = new SwazzleTransformException("An exception was thrown while attempting a swazzle transformation.", e);
            Sentry.newInstance(context).sendException(exception);
            throw exception;
        }
    }

    /**
     * Adds all the provided input instances to the SwazzleTransform's class pool.
     *
     * @param transformInputs The Collection of TransformInput instances
     * @throws NotFoundException if one of the paths could not be found
     */
    void registerInputsWithClassPool(Collection<TransformInput> transformInputs) throws NotFoundException {
        // Each input contributes its jar inputs followed by its directory inputs, and each entry's
        // file path is appended to the pool; an empty collection adds nothing.
        registerPathsWithClassPool(transformInputs.stream().
                map(input -> Arrays.asList(input.getJarInputs(), input.getDirectoryInputs())).
                flatMap(pair -> pair.stream()).
                flatMap(contents -> contents.stream()).
                map(content -> content.getFile().toString()).
                collect(Collectors.toList())
        );
    }

    /**
     * Adds all the provided paths to the SwazzleTransform's class pool.
     *
     * @param paths The Collection of class path strings
     * @throws NotFoundException if one of the paths could not be found
     */
    void registerPathsWithClassPool(Collection<String> paths) throws NotFoundException {
        // Paths are appended in the given order. The first path that cannot be found stops the
        // loop with NotFoundException, and the earlier paths stay registered.
        for (String path : paths)
            classPool.appendClassPath(path);
    }
}
