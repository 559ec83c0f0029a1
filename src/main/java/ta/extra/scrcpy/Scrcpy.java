/*
 * Takes a device screenshot by running an external Python script with the device id and a
 * configured wait time. The path the script prints is read into a byte array, and that file is
 * deleted before the bytes are returned.
 */
package ta.extra.scrcpy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ta.entities.CommandResult;
import ta.utilities.CommandExecutor;
import ta.utilities.Configuration;

public class Scrcpy {
    private static final Logger LOG = LoggerFactory.getLogger(Scrcpy.class);
    private static final CommandExecutor executor = new CommandExecutor();

    public static byte[] screenshot(String deviceId) {
        String waitString = Configuration.get("scr2mpeg.screenshot.time", "0.6");
        // A value that is not a float makes parseFloat throw NumberFormatException before any
        // command runs.
        float wait = Float.parseFloat(waitString);
        String command = "python scr2mpeg.py " + deviceId + " " + wait;
        String out = "";

        try {
            CommandResult result = executor.executeCommand(command);
            out = new String(result.getOutput()).trim();
        } catch (Exception e) {
            command = "python3 scr2mpeg.py " + deviceId + " " + wait;
            CommandResult result = executor.executeCommand(command);
            out = new String(result.getOutput()).trim();
        }

        try {
            // The script's trimmed output is taken as the file path, and the boolean result of
            // delete is ignored.
            Path sPath = Paths.get(out);
            byte[] b = Files.readAllBytes(sPath);
            sPath.toFile().delete();

            return b;
        } catch (IOException e) {
            LOG.error("Could not read output screenshot", e);
            throw new RuntimeException("Could not read output screenshot", e);
        }
    }
}
