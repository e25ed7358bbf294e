/*
 * Builds the inputs an Android compile needs from AAR libraries. main calls unpackAll twice, main
 * AARs first, and only that first call passes a resource root, so only main AARs add -S folders to
 * the single aapt run that follows. unpackAll walks each AAR with ZipFile and hands every jar
 * entry to unpackJar as a stream, without a temporary file. All writes go straight into the output
 * trees, so a path present in two AARs keeps the copy of whichever AAR is unpacked last. A
 * non-zero aapt exit ends the step with an exception.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven in generate-sources: unpacks the AAR libraries (classes into
 * target/classes, test AARs into target/test-classes, resources into target/aar/NAME/res) and runs
 * aapt on the app's and the libraries' resources, which writes the R classes and target/resources.ap_.
 * Usage: java PrepareAndroid.java PROJECT_DIR TARGET_DIR ANDROID_JAR
 */
public class PrepareAndroid {
    /**
     * Passed to --extra-packages, which takes a colon-separated list; aapt then writes an R class
     * in each of these packages as well as in the custom package, all with the same resource ids.
     */
    private static final String LIBRARY_R_PACKAGES = String.join(":",
            "androidx.appcompat", "androidx.appcompat.resources", "androidx.core", "androidx.recyclerview",
            "androidx.constraintlayout.widget", "androidx.fragment", "androidx.activity",
            "androidx.lifecycle.runtime", "androidx.lifecycle.viewmodel", "androidx.savedstate",
            "androidx.customview.poolingcontainer", "androidx.startup", "androidx.work");

    public static void main(String[] args) throws Exception {
        Path project = Path.of(args[0]);
        Path target = Path.of(args[1]);
        List<String> resDirs = new ArrayList<>();
        // The app's res folder goes first so it is the first -S; aapt gives the leftmost folder
        // precedence when a resource is defined more than once.
        resDirs.add(project.resolve("src/main/res").toString());
        resDirs.addAll(unpackAll(target.resolve("aar-files"), target.resolve("classes"), target.resolve("aar")));
        // Test AARs get no resource root, so only their jars are expanded and the returned list is
        // dropped.
        unpackAll(target.resolve("aar-test-files"), target.resolve("test-classes"), null);

        Path generated = target.resolve("generated-sources/r");
        Files.createDirectories(generated);
        // -f overwrites earlier output, -m puts the R sources in package folders under -J, and
        // --auto-add-overlay lets a later -S folder add resources the earlier ones lack instead of
        // failing.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", project.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", args[2],
                "-J", generated.toString(),
                "-F", target.resolve("resources.ap_").toString(),
                "--custom-package", "io.seltatro.seltatro_client.push_notification_receiver",
                "--extra-packages", LIBRARY_R_PACKAGES));
        for (String dir : resDirs) {
            command.add("-S");
            command.add(dir);
        }
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
    }

    /** Returns the resource folders with content. Material's resources need aapt2, so they are left out. */
    private static List<String> unpackAll(Path aarDir, Path classesDir, Path resRoot) throws IOException {
        List<String> resDirs = new ArrayList<>();
        // listFiles gives null when the folder does not exist, for example when no test AARs were
        // copied; that case returns an empty list.
        File[] aars = aarDir.toFile().listFiles((dir, name) -> name.endsWith(".aar"));
        if (aars == null) {
            return resDirs;
        }
        for (File aar : aars) {
            String name = aar.getName().replaceAll("\\.aar$", "");
            // Null for test AARs and for names starting with material-, which makes the loop below
            // expand jars only.
            Path resDir = resRoot == null || name.startsWith("material-") ? null : resRoot.resolve(name).resolve("res");
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                    String entryName = entry.getName();
                    if (entryName.equals("classes.jar") || (entryName.startsWith("libs/") && entryName.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(entry)) {
                            unpackJar(in, classesDir);
                        }
                    } else if (resDir != null && entryName.startsWith("res/") && !entry.isDirectory()) {
                        // substring(4) removes the leading res/, so res/layout/a.xml lands at
                        // resDir/layout/a.xml.
                        Path out = resDir.resolve(entryName.substring(4));
                        Files.createDirectories(out.getParent());
                        byte[] data = zip.getInputStream(entry).readAllBytes();
                        // Matches qualified values folders too, such as res/values-night; <id
                        // name="a"/> becomes <item type="id" name="a"/>.
                        if (entryName.startsWith("res/values") && entryName.endsWith(".xml")) {
                            // aapt v1 does not know aapt2's <id name="x"/> shorthand.
                            data = new String(data, StandardCharsets.UTF_8)
                                    .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                                    .getBytes(StandardCharsets.UTF_8);
                        }
                        Files.write(out, data);
                    }
                }
            }
            if (resDir != null && Files.isDirectory(resDir)) {
                resDirs.add(resDir.toString());
            }
        }
        return resDirs;
    }

    private static void unpackJar(InputStream jar, Path classesDir) throws IOException {
        ZipInputStream in = new ZipInputStream(jar);
        for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
            // META-INF entries are skipped so manifests and signature files from many jars are not
            // written into the classes tree; directory entries are skipped because parents are
            // created for each file.
            if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                continue;
            }
            Path out = classesDir.resolve(entry.getName());
            Files.createDirectories(out.getParent());
            Files.write(out, in.readAllBytes());
        }
    }
}
