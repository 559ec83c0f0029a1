package ta.extra.idb;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ta.entities.CommandResult;
import ta.entities.Util;
import ta.utilities.CommandExecutor;
import ta.utilities.Configuration;

/**
 * Helpers that drive iOS devices through the idb command line client.
 */
public class Idb {
    static final CommandExecutor executor = new CommandExecutor();
    private static final Logger LOG = LoggerFactory.getLogger(Idb.class);
    /**
     * Shared by every device. It stays 3 until setTouchRatio runs. Pixel coordinates are divided
     * by it to get idb points, for example x=1170 at ratio 3 gives 390.
     */
    private static int touchRatio = 3;

    /**
     * Sets the touch ratio to be the same of the device, necessary because the coordinates to use idb are different from the X,Y
     *
     * @param deviceId device's id
     */
    public static void setTouchRatio(String deviceId) {
        // The density must be a JSON floating-point number, because Jackson maps it to Double. An
        // integer value would fail this cast. intValue truncates, so 2.0 becomes 2. This
        // overwrites the ratio for all callers.
        touchRatio = ((Double) getDescriptionParameter(deviceId, "screen_dimensions", "density")).intValue();
    }

    /**
     * Boots a device.
     *
     * @param deviceId device's id
     * @return true if device has been booted
     */
    public static boolean bootDevice(String deviceId) {
        // Any failure, including a non-zero exit code caught by assertCode, is reported as false
        // rather than thrown.
        try {
            String command = String.format("idb boot %s", deviceId);
            executor.executeCommand(command).assertCode();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the touch ratio of the device and returns it
     *
     * @param deviceId device's id
     */
    public static int getTouchRatio(String deviceId) {
        // Each call runs "idb describe" again. So tap queries the device twice and swipe four
        // times.
        setTouchRatio(deviceId);
        return touchRatio;
    }

    /**
     * This method is used when we only have to send a command and we don't need
     * the response. If the command fails the test will also fail.
     *
     * @param command
     */
    public static void sendCommand(String command) {
        executor.executeCommand(command).assertCode();
    }

    /**
     * This method is used when we only have to send a command and we need the result
     *
     * @param command
     */
    public static String sendCommandWithAnswer(String command) {
        return new String(executor.executeCommand(command).getOutput());
    }

    /**
     * This method is used when we only have to send a command and we need the error
     * result
     *
     * @param command
     */
    public static String sendCommandWithError(String command) {
        return new String(executor.executeCommand(command).getErrorOutput());
    }

    /**
     * This method is used when we only have to send a command and we need the result
     *
     * @param command
     */
    public static String sendCommandWithTimeout(String command, long timeout) {
        StringBuilder answer = new StringBuilder();
        // Run a shell command
        try {
            ProcessBuilder processBuilder = new ProcessBuilder();
            // The whole command is one argument to "sh -c", so shell syntax in it is interpreted.
            processBuilder.command("sh", "-c", command);
            // the output goes to a file, so a long output cannot block the command
            File output = File.createTempFile("idb", ".txt");
            processBuilder.redirectOutput(output);
            Process exec = processBuilder.start();
            if (exec.waitFor(timeout, TimeUnit.MILLISECONDS)) {
                BufferedReader stdInput = new BufferedReader(new FileReader(output));
                String line;
                while ((line = stdInput.readLine()) != null) {
                    answer.append(line);
                }
                stdInput.close();
            }
            exec.destroy();
            output.delete();
        } catch (InterruptedException | IOException e) {
            System.out.println("IDB Shell - error: " + e.getMessage());
        }

        return answer.toString().trim();
    }


    /**
     * Connects to an device
     *
     * @param deviceId device's id
     * @return true if the command was executed
     */
    public static boolean idbConnectToDevice(String deviceId) {
        try {
            String command = String.format("idb connect %s", deviceId);
            executor.executeCommand(command).assertCode();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A simple tap at the specified coordinates
     *
     * @param deviceId device Id
     * @param x        point to the left
     * @param y        point to the top
     */
    public static void tap(String deviceId, int x, int y) {
        // Integer division truncates. With ratio 3, x=1001 becomes 333.
        String command = String.format("idb ui tap %d %d --udid %s", x / getTouchRatio(deviceId), y / getTouchRatio(deviceId), deviceId);
        executor.executeCommand(command).assertCode();
    }

    /**
     * A long tap at the specified coordinates
     *
     * @param deviceId device Id
     * @param x        point to the left
     * @param y        point to the top
     */
    public static void longPress(String deviceId, int x, int y) {
        String command = String.format("idb ui tap %d %d --duration 3 --udid %s", x / getTouchRatio(deviceId), y / getTouchRatio(deviceId), deviceId);
        executor.executeCommand(command).assertCode();
    }

    /**
     * Simulates a swipe gesture in the specified coordinates.
     *
     * @param deviceId device Id
     * @param xStart   point1 to the left
     * @param yStart   point1 to the top
     * @param xEnd     point2 to the left
     * @param yEnd     point2 to the top
     */
    public static void swipe(String deviceId, int xStart, int yStart, int xEnd, int yEnd) {
        String command = String.format("idb ui swipe %d %d %d %d --udid %s", xStart / getTouchRatio(deviceId), yStart / getTouchRatio(deviceId), xEnd / getTouchRatio(deviceId), yEnd / getTouchRatio(deviceId), deviceId);
        executor.executeCommand(command).assertCode();
    }

    /**
     * Tap the device button, like home, lock, siri, apple-pay
     *
     * @param buttonName button name, like home, lock, siri, apple-pay
     */
    public static void pressButton(String buttonName) {
        // There is no --udid, so idb chooses the target device itself.
        String command = String.format("idb ui button %s", buttonName);
        executor.executeCommand(command).assertCode();
    }

    /**
     * Types text on the device
     *
     * @param deviceId Id of the device
     * @param text     the text to be inputted
     */
    public static void inputText(String deviceId, String text) {
        // The text goes in as its own list element rather than being formatted into the command
        // string.
        executor.executeCommand("idb ui text", Arrays.asList(text, "--udid", deviceId)).assertCode();
    }

    /**
     * Sends a key value to the device as text
     *
     * @param deviceId Id of the device
     * @param key      key to be sent to the device
     */
    public static void inputKey(String deviceId, int key) {
        String command = String.format("idb ui text %d --udid %s", key, deviceId);
        executor.executeCommand(command).assertCode();
    }

    /**
     * Sends one or more keys to the device as text, separated by spaces
     *
     * @param deviceId Id of the device
     * @param keys     keys to be sent to the device
     */
    public static void inputKey(String deviceId, List<String> keys) {
        StringBuilder command = new StringBuilder();
        command.append("idb ui text ");

        // Each key is followed by a space, which keeps "--udid" separate. An empty list sends "idb
        // ui text --udid <id>".
        for (String key : keys) {
            command.append(key).append(" ");
        }
        command.append("--udid ").append(deviceId);
        executor.executeCommand(command.toString()).assertCode();
    }

    /**
     * Takes a screenshot of a connected device
     *
     * @param deviceId device Id
     * @return array of bytes with the screenshot
     * The bytes can be saved if the extension is defined
     * (png, jpeg, ect.) or the ByteInputStream can be defined to work with the file
     */

    public static byte[] screenshot(String deviceId) {
        String command = String.format("idb screenshot --udid %s -", deviceId);
        CommandResult result = executor.executeCommand(command);
        result.assertCode();
        return result.getOutput();
    }

    /**
     * Delete Text in Input
     */
    public static void deleteInputFieldTextOnIOS() {
        StringBuilder command = new StringBuilder();
        // 42 is the HID key code of the delete (backspace) key
        command.append("idb ui key-sequence");
        // Fifty backspaces clear at most 50 characters. The device comes from Util.getDeviceUdid,
        // not from a parameter.
        for (int i = 0; i < 50; i++) {
            command.append(" 42");
        }
        command.append(" --udid ").append(Util.getDeviceUdid());
        executor.executeCommand(command.toString()).assertCode();
    }

    /**
     * Get the description of all UI elements on the current screen
     *
     * @param deviceId Id of the device
     * @return a JSON object holding the raw description under the key "value"
     */

    public static JSONObject getPageDesc(String deviceId) {
        String command = String.format("idb ui describe-all --json --udid %s", deviceId);
        // The exit code is not checked and the JSON is not parsed. The raw text is stored as a
        // string.
        String commandOutput = new String(executor.executeCommand(command).getOutput());
        JSONObject obj = new JSONObject();
        obj.put("value", commandOutput);

        return obj;
    }

    /**
     * Get the description of a connected device.
     * Description content includes the main device Specs.
     *
     * @param deviceId device Id
     * @return a hasMap of all the description of a device
     */
    public static HashMap getDescription(String deviceId) {
        String command = "idb describe --json --udid " + deviceId;
        try {
            // The exit code is not checked. Output that is not a JSON object makes Jackson throw
            // an IOException, which is rethrown unchecked.
            return new ObjectMapper().readValue(executor.executeCommand(command).getOutput(), HashMap.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Get a description parameter of a connected device.
     * This method can be used to get String values as name
     *
     * @param deviceId device Id
     * @param key1     1st parameter to get its description value
     * @return the value of the specified parameter
     */
    public static Object getDescriptionParameter(String deviceId, String key1) {
        HashMap description = getDescription(deviceId);
        return description.get(key1);
    }

    /**
     * Get a description parameter of a connected device.
     * This method is used to get intern values of a parameter to make a value = parameter.parameterintern
     * Example: value = screen_dimensions.width
     *
     * @param deviceId device Id
     * @param key1     1st parameter to get its description value
     * @param key2     intern parameter of key1
     * @return the value of the specified parameter
     */
    public static Object getDescriptionParameter(String deviceId, String key1, String key2) {
        HashMap description = getDescription(deviceId);
        // key1 must map to a nested JSON object. A missing key gives null here, and the next line
        // then throws NullPointerException.
        HashMap parameterHashMap = (HashMap) description.get(key1);
        return parameterHashMap.get(key2);
    }

    /**
     * Get the screen size of a device
     *
     * @param deviceId device Id
     * @return the size of the screen with height and the width of the device's screen
     */
    public static ArrayList<Integer> getScreenSize(String deviceId) {
        HashMap description = getDescription(deviceId);
        HashMap parameterHashMap = (HashMap) description.get("screen_dimensions");
        ArrayList<Integer> size = new ArrayList<>();
        // Height comes first, then width. Both must be JSON integers to pass the Integer cast.
        size.add((Integer) parameterHashMap.get("height"));
        size.add((Integer) parameterHashMap.get("width"));
        return size;
    }

    public static void installApp() {
        String appPkg = Configuration.get("iOS.installBundleID");
        if (!appPkg.isEmpty() && !appPkg.toLowerCase().contains("todo")) {
            String command = String.format("idb install %s", appPkg);
            // The output is read but the exit code is ignored, so a failed install does not fail
            // the test.
            executor.executeCommand(command).getOutput();
        }
    }

    public static void openApplication(String device, String appPackage, String appActivity) {
        String command = String.format("idb launch %s --udid %s", appPackage, device);
        // The exit code is not checked, so a failed launch does not fail the test.
        executor.executeCommand(command).getOutput();
    }

    public static void closeApplication(String device, String appPackage) {
        String command = String.format("idb terminate %s --udid %s", appPackage, device);
        // The exit code is not checked, so a failed terminate does not fail the test.
        executor.executeCommand(command).getOutput();
    }

    /**
     * DoubleTap a coordinate on device with a speed of 0.2 seconds
     * @param deviceId device Id
     * @param x point to the left
     * @param y point to the top
     */
    public static void doubleTap(String deviceId, int x, int y) {
        doubleTapSpeed(deviceId, x, y, "0.2");
    }

    /**
     * DoubleTap a coordinate on device with a speed of the given seconds
     * @param deviceId device Id
     * @param x point to the left
     * @param y point to the top
     * @param speed in seconds
     */
    public static void doubleTapSpeed(String deviceId, int x, int y, String speed) {
        // The ratio is read once, so both taps use the same converted point.
        int ratio = getTouchRatio(deviceId);
        String command = "idb ui tap "+x / ratio+" "+y / ratio+" --udid "+deviceId;
        executor.executeCommand(command).assertCode();
        // speed is seconds as text, so "0.2" waits 200 ms. A non-numeric value throws
        // NumberFormatException after the first tap.
        Util.Wait((int) (Double.parseDouble(speed) * 1000));
        executor.executeCommand(command).assertCode();
    }


    /**
     * Type some text on the focused field of the device
     * @param device device ID
     * @param text text to type
     */
    public static void sendText(String device, String text){
        executor.executeCommand("idb ui text", Arrays.asList(text, "--udid", device)).assertCode();
    }


    /**
     * Enter key on a keyboard on the device
     * @param device the device ID
     */
    public static void enterKeyboard(String device){
        System.out.println("Not implemented yet!");
    }


    /**
     * Close keyboard on the device
     * @param device the device ID
     */
    public static void closeKeyboard(String device){
        System.out.println("Close Keyboard not implemented yet!");
    }

    /**
     * Clear app cache on the device
     * @param device the device ID
     * @param app App package name (e.g com.android.calculator2)
     */
    public static void clearCacheApp(String device, String app) {
        System.out.println("Not implemented yet!");
    }


}
