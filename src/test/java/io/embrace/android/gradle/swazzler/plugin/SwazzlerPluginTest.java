/*
 * End-to-end check that builds the sample app with Gradle, then inspects the APK and the swazzle
 * transform output.
 */
package io.embrace.android.gradle.swazzler.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Scanner;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.Test;

public class SwazzlerPluginTest {
    @Test
    public void sampleBuildInjectsBuildInfoAndSwazzlesClasses() throws Exception {
        File sample = new File("sample");
        // Needs gradle on the PATH; the build output goes to build/sample.log so a failing build
        // can be read there.
        assertEquals(0, new ProcessBuilder("gradle", "-q", "clean", "assembleDebug").directory(sample)
                .redirectErrorStream(true).redirectOutput(new File("build/sample.log")).start().waitFor());

        try (ZipFile apk = new ZipFile(new File(sample, "build/outputs/apk/sample-debug.apk"))) {
            String buildInfo = new Scanner(apk.getInputStream(apk.getEntry("assets/build-info.json"))).nextLine();
            // Exactly two members, in either order: build-id as a 36-character UUID and app-id
            // SAMPL.
            assertTrue(buildInfo.matches("\\{(\"build-id\":\"[0-9a-f-]{36}\",?|\"app-id\":\"SAMPL\",?){2}}"));
        }
        try (Stream<Path> classes = Files.walk(new File(sample, "build/intermediates/transforms/swazzle").toPath())) {
            Path fetcher = classes.filter(path -> path.endsWith("Fetcher.class")).findFirst().get();
            // Class files name classes in internal form with slashes, so the hook's name shows up
            // in the raw bytes.
            assertTrue(new String(Files.readAllBytes(fetcher)).contains("io/embrace/android/sdk/UrlConnectionHook"));
        }
    }
}
