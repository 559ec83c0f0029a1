/*
 * Builds a throwaway copy of a named test project in a temp directory, then launches ta.Automix on
 * it as a separate java process and keeps its exit code and combined output. The constructor must
 * finish before run, because run reads dir, env and classPath. run can be called again on the same
 * instance, and each call overwrites exitCode, output and output.log. The later helpers read files
 * from that directory, mainly the greatest zip under test-output/reports, so they only work once
 * the child has written one.
 */
package ta;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

/**
 * Runs the real start, ta.Automix, in a child JVM, in a fresh copy of a test project
 * (src/test/resources/projects/NAME: features/ and resources/). The user classes
 * (test.steps, test.pages, ...) come from the test class path.
 */
public class AutomixRun {

    /**
     * Working directory of the child process. Nothing here deletes it, so each instance leaves its
     * copy behind.
     */
    public final Path dir;
    /**
     * Extra variables merged over the inherited environment of each child. A later put replaces
     * the earlier value for the next run.
     */
    public final Map<String, String> env = new HashMap<>();
    /** the class path of the run: the test class path, with the user classes of the test sources */
    public String classPath = System.getProperty("java.class.path");
    /**
     * Filled by run: the child's exit status here, and the text of output.log, read as UTF-8, in
     * output.
     */
    public int exitCode;
    public String output;

    public AutomixRun(String project) {
        try {
            dir = Files.createTempDirectory("automix-" + project);
            FileUtils.copyDirectory(new File("src/test/resources/projects/" + project), dir.toFile());
            Files.createDirectories(dir.resolve("resources"));
            // A config.properties or spark-config.xml that the project already ships wins, and the
            // shared defaults only fill the gaps. Both default paths are relative, so the test JVM
            // must start from the repository root.
            for (Path file : List.of(Paths.get("src/test/resources/projects/config.properties"),
                    Paths.get("resources/spark-config.xml"))) {
                if (!Files.exists(dir.resolve("resources").resolve(file.getFileName()))) {
                    Files.copy(file, dir.resolve("resources").resolve(file.getFileName()));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Starts a new JVM from the same java.home, so the child uses the test's Java. The add-opens
     * flags open those packages to reflection from class-path code. The call blocks for up to ten
     * minutes and returns this, so calls chain, as in new AutomixRun("events").run("API").
     */
    public AutomixRun run(String... args) {
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "--add-opens", "java.base/java.util=ALL-UNNAMED",
                "--add-opens", "java.base/java.nio.file=ALL-UNNAMED",
                "--add-opens", "java.sql/java.sql=ALL-UNNAMED", "-cp", classPath, "ta.Automix"));
        command.addAll(Arrays.asList(args));
        try {
            // stderr is merged into stdout, and both go to output.log in the project copy, which
            // is overwritten on each run. Because nothing reads a pipe, the child cannot stall on
            // a full buffer.
            ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                    .redirectOutput(dir.resolve("output.log").toFile());
            builder.environment().putAll(env);
            Process process = builder.start();
            // On timeout the child is killed forcibly, and the test fails with an
            // IllegalStateException rather than an assertion.
            if (!process.waitFor(10, TimeUnit.MINUTES)) {
                process.destroyForcibly();
                throw new IllegalStateException("Automix did not end in time");
            }
            exitCode = process.exitValue();
            output = new String(Files.readAllBytes(dir.resolve("output.log")), StandardCharsets.UTF_8);
            return this;
        } catch (IOException | InterruptedException e) {
            // Wraps the checked failures, interruption included, so tests need not declare them.
            throw new IllegalStateException(e);
        }
    }

    /** @return the newest report zip under test-output/reports */
    public Path reportZip() throws IOException {
        // Picks the greatest .zip name by Path ordering. If there is no zip, it fails with the
        // child's output attached for diagnosis.
        try (Stream<Path> files = Files.list(dir.resolve("test-output/reports"))) {
            return files.filter(p -> p.getFileName().toString().endsWith(".zip")).max(Path::compareTo)
                    .orElseThrow(() -> new AssertionError("No report zip\n" + output));
        }
    }

    /** @return a file of the newest report zip */
    public String reportEntry(String name) throws IOException {
        try (ZipFile zip = new ZipFile(reportZip().toFile())) {
            return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public List<String> reportEntries() throws IOException {
        try (ZipFile zip = new ZipFile(reportZip().toFile())) {
            // Entry names of that zip, in the zip's own order.
            return zip.stream().map(e -> e.getName()).collect(Collectors.toList());
        }
    }

    public void appendConfig(String lines) throws IOException {
        // Appends to the copied config.properties, surrounded by newlines so the first added key
        // never joins the file's last line. A key that is already present ends up in the file
        // twice.
        Files.writeString(dir.resolve("resources/config.properties"), "\n" + lines + "\n",
                java.nio.file.StandardOpenOption.APPEND);
    }

    public String file(String name) throws IOException {
        return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8);
    }
}
