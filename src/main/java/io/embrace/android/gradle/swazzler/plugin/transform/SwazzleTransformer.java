/*
 * Shared work of the full and incremental runs: a subclass gives each input a status and calls
 * processJar or processDirectory. These find the output location from the transform's types and
 * scopes, let prepare clear or keep it, and pass every entry through process. Only class files
 * that the Swazzler actually changed are re-encoded; all other bytes are written as read.
 */
package io.embrace.android.gradle.swazzler.plugin.transform;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javassist.ClassPool;
import javassist.CtClass;

/**
 * Swazzles the class files of a transform's inputs into its outputs; other files are copied as they are.
 */
abstract class SwazzleTransformer {
    private final SwazzleTransform transform;
    private final ClassPool classPool;
    private final Swazzler swazzler;

    SwazzleTransformer(Context context, SwazzleTransform transform, ClassPool classPool, Swazzler swazzler) {
        this.transform = transform;
        this.classPool = classPool;
        this.swazzler = swazzler;
    }

    abstract void run(TransformInvocation transformInvocation) throws Exception;

    void processJar(TransformOutputProvider outputProvider, JarInput input, Status status) throws Exception {
        final File output = getOutput(outputProvider, input, Format.JAR);
        if (!prepare(output, status))
            return;
        // Each entry is read fully into memory before it is written, since Javassist needs the
        // whole class to parse it.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(input.getFile()));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(output))) {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                for (int n; (n = in.read(buffer)) != -1; )
                    bytes.write(buffer, 0, n);
                // A fresh entry with only the name is written, because the input entry may still
                // carry the size and CRC of the original bytes, which a swazzled class no longer
                // matches.
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(process(entry.getName(), bytes.toByteArray()));
            }
        }
    }

    void processDirectory(TransformOutputProvider outputProvider, DirectoryInput input, Map<File, Status> files) throws Exception {
        final File outputDir = getOutput(outputProvider, input, Format.DIRECTORY);
        for (Map.Entry<File, Status> file : files.entrySet()) {
            // Mirrors the input tree: for input dir classes and file classes/a/B.class, the output
            // is outputDir/a/B.class.
            File output = new File(outputDir, input.getFile().toPath().relativize(file.getKey().toPath()).toString());
            if (prepare(output, file.getValue()))
                Files.write(output.toPath(), process(output.getName(), Files.readAllBytes(file.getKey().toPath())));
        }
    }

    private File getOutput(TransformOutputProvider outputProvider, QualifiedContent input, Format format) {
        return outputProvider.getContentLocation(input.getName(), transform.getOutputTypes(), transform.getScopes(), format);
    }

    /**
     * Deletes the output unless the input is unchanged.
     *
     * @return whether the input is to be written to the output: it is added or changed
     */
    private static boolean prepare(File output, Status status) throws Exception {
        if (status == Status.NOTCHANGED)
            return false;
        Files.deleteIfExists(output.toPath());
        // Makes the parent folders so that a later write into a new package folder or output
        // location succeeds.
        output.getParentFile().mkdirs();
        return status != Status.REMOVED;
    }

    private byte[] process(String name, byte[] bytes) throws Exception {
        if (!name.endsWith(".class"))
            return bytes;
        CtClass ctClass = classPool.makeClass(new ByteArrayInputStream(bytes));
        try {
            // Returns the original bytes when nothing matched, so untouched classes keep their
            // exact encoding.
            return swazzler.swazzle(ctClass) ? ctClass.toBytecode() : bytes;
        } finally {
            // detach removes the class from the pool, even when swazzling throws, so the pool does
            // not keep every processed class.
            ctClass.detach();
        }
    }
}
