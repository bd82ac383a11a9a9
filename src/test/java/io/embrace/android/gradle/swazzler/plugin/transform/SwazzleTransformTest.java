/*
 * Tests the Swazzler against a small Caller class and a test hook, then drives the whole transform
 * through a full run and an incremental run in a temporary folder, with mocks for the Android
 * transform inputs and output provider.
 */
package io.embrace.android.gradle.swazzler.plugin.transform;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.gradle.BaseExtension;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javassist.ClassPool;
import javassist.Loader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SwazzleTransformTest {
    /**
     * Class file path of Caller, e.g. .../SwazzleTransformTest$Caller.class, used both as a
     * resource name and as a path inside the inputs.
     */
    private static final String CALLER = Caller.class.getName().replace('.', '/') + ".class";
    /**
     * Set by the test hook so a test can see which URL reached it.
     */
    private static URL hooked;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final ClassPool classPool = new ClassPool(true);

    /**
     * Test hook with the shape the Swazzler generates for an instance call, where the receiver URL
     * comes first; it returns null so no connection is opened.
     */
    public static URLConnection openConnection(URL url) {
        hooked = url;
        return null;
    }

    public static class Caller {
        public static URLConnection open(URL url) throws IOException {
            return url.openConnection();
        }
    }

    /**
     * Builds a Swazzler with one rule that sends URL.openConnection() to hookClass.openConnection,
     * runs it on the pool's copy of type, and returns whether that class changed.
     */
    private boolean swazzle(String hookClass, Class<?> type) throws Exception {
        return new Swazzler(null, new SwazzleManifest(Collections.singletonMap(
                "java.net.URL.openConnection()Ljava/net/URLConnection;", hookClass + ".openConnection")), classPool)
                .swazzle(classPool.get(type.getName()));
    }

    private static boolean isSwazzled(byte[] bytes) {
        // The real hook's name appears in internal form in a rewritten class file's bytes.
        return new String(bytes).contains("io/embrace/android/sdk/UrlConnectionHook");
    }

    @Test
    public void matchingCallCallsTheHook() throws Exception {
        assertTrue(swazzle(getClass().getName(), Caller.class));
        // The Loader defines Caller from the edited pool, while the test class is left to the
        // parent loader, so the hook writes the very hooked field this test reads.
        Loader loader = new Loader(getClass().getClassLoader(), classPool);
        loader.delegateLoadingOf(getClass().getName());
        URL url = new URL("http://localhost/");
        loader.loadClass(Caller.class.getName()).getMethod("open", URL.class).invoke(null, url);
        assertSame(url, hooked);
    }

    @Test
    public void classIsUnchangedWithoutMatchOrHook() throws Exception {
        // Swazzler never calls URL.openConnection, and io.embrace.NoSuchHook is not in the pool,
        // so neither class changes.
        assertFalse(swazzle(getClass().getName(), Swazzler.class));
        assertFalse(swazzle("io.embrace.NoSuchHook", Caller.class));
    }

    @Test
    public void swazzlesAllInputsThenOnlyChangedOnesAndDeletesRemovedOutputs() throws Exception {
        File caller = new File(folder.getRoot(), "classes/" + CALLER);
        caller.getParentFile().mkdirs();
        // Lays the inputs out as in a build: Caller.class at its package path under classes,
        // notes.txt directly under classes, and a jar holding a second Caller.class.
        Files.copy(getClass().getResourceAsStream("/" + CALLER), caller.toPath());
        File notes = folder.newFile("classes/notes.txt");
        Files.write(notes.toPath(), "notes".getBytes());
        File jar = folder.newFile("lib.jar");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry(CALLER));
            out.write(Files.readAllBytes(caller.toPath()));
        }
        JarInput jarInput = mock(JarInput.class);
        when(jarInput.getFile()).thenReturn(jar);
        DirectoryInput directoryInput = mock(DirectoryInput.class);
        when(directoryInput.getFile()).thenReturn(notes.getParentFile());
        TransformInput input = mock(TransformInput.class);
        when(input.getJarInputs()).thenReturn(singletonList(jarInput));
        when(input.getDirectoryInputs()).thenReturn(singletonList(directoryInput));
        TransformOutputProvider outputProvider = mock(TransformOutputProvider.class);
        // Outputs land in out/<format>, so the directory output is out/DIRECTORY and the jar
        // output is the file out/JAR.
        when(outputProvider.getContentLocation(any(), any(), any(), any()))
                .thenAnswer(call -> new File(folder.getRoot(), "out/" + call.getArgument(3)));
        TransformInvocation invocation = mock(TransformInvocation.class);
        when(invocation.getInputs()).thenReturn(singletonList(input));
        when(invocation.getOutputProvider()).thenReturn(outputProvider);
        SwazzleTransform transform = new SwazzleTransform(new Context(null), mock(BaseExtension.class));

        // isIncremental is still the mock default false, so this is a full run over every input.
        transform.transform(invocation);
        File callerOutput = new File(folder.getRoot(), "out/DIRECTORY/" + CALLER);
        File notesOutput = new File(folder.getRoot(), "out/DIRECTORY/notes.txt");
        File jarOutput = new File(folder.getRoot(), "out/JAR");
        assertTrue(isSwazzled(Files.readAllBytes(callerOutput.toPath())));
        assertEquals("notes", new String(Files.readAllBytes(notesOutput.toPath())));
        try (ZipFile out = new ZipFile(jarOutput)) {
            assertTrue(isSwazzled(out.getInputStream(out.getEntry(CALLER)).readAllBytes()));
        }

        // Deleting these outputs shows which ones the incremental run writes back.
        callerOutput.delete();
        jarOutput.delete();
        when(invocation.isIncremental()).thenReturn(true);
        when(jarInput.getStatus()).thenReturn(Status.CHANGED);
        // Only notes.txt is reported, as removed; Caller.class is absent from the map, so its
        // deleted output must stay deleted.
        when(directoryInput.getChangedFiles()).thenReturn(Collections.singletonMap(notes, Status.REMOVED));
        transform.transform(invocation);
        assertTrue(jarOutput.exists());
        assertFalse(callerOutput.exists());
        assertFalse(notesOutput.exists());
    }
}
