package ta.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ta.entities.CommandResult;

/**
 * Utility Class for executing command line commands
 */
public class CommandExecutor {

    private static final Logger LOG = LoggerFactory.getLogger(CommandExecutor.class);

    /**
     * Execute a command line command
     *
     * @param command the command to be executed
     */
    public CommandResult executeCommand(String command) {
        return executeCommand(command, null);
    }

    /**
     * Execute a command line command
     *
     * @param baseCommand the command to be executed
     * @param params      the command parameters
     */
    public CommandResult executeCommand(String baseCommand, List<String> params) {
        return executeCommand(baseCommand, params, null, null);
    }

    /**
     * Execute a command line command
     *
     * @param baseCommand the command to be executed
     * @param workingDir  the working directory to run the command
     * @param params      the command parameters
     */
    public CommandResult executeCommand(String baseCommand, List<String> params, Path workingDir, Map<String, String> env) {
        try {
            // an argument list: each parameter stays one argument, spaces included
            List<String> command = new ArrayList<>(Arrays.asList(baseCommand.trim().split("\\s+")));
            if (params != null) {
                command.addAll(params);
            }
            // Inserted before the first "-jar" so the JVM takes it as its own option. For example,
            // [java, -jar, app.jar] becomes [java, -Xmx512m, -jar, app.jar].
            if (command.contains("-jar")) command.add(command.indexOf("-jar"), "-Xmx512m");
            LOG.debug("Executing command: " + String.join(" ", command));
            // exec replaces the whole environment when given one, so this starts from a copy of
            // this process's variables, and entries in env override them.
            Map<String, String> privateEnv = new HashMap<>(System.getenv());
            if (env != null) privateEnv.putAll(env);
            String[] envStrings = privateEnv.entrySet().stream()
                    .map(entry -> entry.getKey() + "=" + entry.getValue()).toArray(String[]::new);
            if (workingDir == null) workingDir = Paths.get(".");
            Process process = Runtime.getRuntime().exec(command.toArray(new String[0]), envStrings, workingDir.toFile());
            AtomicByteArray atomicOut = new AtomicByteArray();
            AtomicByteArray atomicErr = new AtomicByteArray();
            // Both pipes are drained on their own threads so the child cannot stall on a full
            // output buffer while waitFor blocks.
            Thread threadErr = readStream(atomicErr, process.getErrorStream());
            Thread threadOut = readStream(atomicOut, process.getInputStream());
            threadErr.start();
            threadOut.start();
            process.waitFor();
            // Joining after waitFor makes sure both buffers hold the complete output before they
            // are read.
            threadErr.join();
            threadOut.join();
            return new CommandResult(atomicOut.get(), atomicErr.get(), process.exitValue());
        } catch (InterruptedException e) {
            LOG.warn("Command needs to be stopped");
            throw new RuntimeException("Interrupted", e);
        } catch (IOException e) {
            LOG.error("Could not execute command", e);
            throw new RuntimeException("IOException", e);
        }
    }

    /**
     * Returns a thread that is not yet started. A read failure is only printed, leaving aba with
     * whatever it already held.
     */
    private Thread readStream(final AtomicByteArray aba, final InputStream is) {
        return new Thread(() -> {
            try {
                aba.set(IOUtils.toByteArray(is));
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }
}
