package ta.extra.adb;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import ta.entities.CommandResult;
import ta.entities.Util;
import ta.utilities.CommandExecutor;

/**
 * Static helpers that build adb command lines aimed at one device through "-s". Most of them call
 * assertCode, so a failing command fails the calling test.
 */
public class Adb {
    static final CommandExecutor executor = new CommandExecutor();

    /**
     * This method is used when we only have to send a command and we don't need
     * the response. If the command fails the test will also fail.
     * @param command
     */
    public static void sendCommand(String command) {
        executor.executeCommand(command).assertCode();
    }

    /**
     * This method is used when we only have to send a command and we need the result
     * @param command
     */
    public static String sendCommandWithAnswer(String command) {
        // The output bytes are decoded with the platform default charset.
        return new String(executor.executeCommand(command).getOutput());
    }

    /**
     * This method is used when we only have to send a command and we need the error
     * result
     * @param command
     */
    public static String sendCommandWithError(String command) {
        return new String(executor.executeCommand(command).getErrorOutput());
    }

    /**
     * This method is used when we only have to send a command and we need the result
     * @param command
     */
    public static String sendCommandWithTimeout(String command, long timeout) {
        StringBuilder answer = new StringBuilder();
        // Run a shell command
        try {
            ProcessBuilder processBuilder = new ProcessBuilder();
            // The whole command is one argument to cmd.exe /c, so the Windows shell parses it,
            // pipes and quoting included.
            processBuilder.command("cmd.exe", "/c", command);
            // the output goes to a file, so a long output cannot block the command
            File output = File.createTempFile("adb", ".txt");
            processBuilder.redirectOutput(output);
            Process exec = processBuilder.start();
            // waitFor returns false when the timeout runs out. The output file is then never read,
            // and the method returns an empty string.
            if (exec.waitFor(timeout, TimeUnit.MILLISECONDS)) {
                BufferedReader stdInput = new BufferedReader(new FileReader(output));
                String line;
                while ((line = stdInput.readLine()) != null) {
                    // Lines are joined with no separator, so an output of "a" and "b" on two lines
                    // comes back as "ab".
                    answer.append(line);
                }
                stdInput.close();
            }
            // This kills the process if it outlived the timeout. It has no effect if the process
            // already exited.
            exec.destroy();
            output.delete();
        } catch (IOException | InterruptedException e) {
            // IO and interrupt failures are only printed. The caller gets whatever was collected
            // so far, often an empty string, and no exception.
            System.out.println("ADB Shell - error: " + e.getMessage());
        }

        return answer.toString().trim();
    }

    /**
     * Tap a coordinate on device
     * @param deviceId device Id
     * @param x point to the left
     * @param y point to the top
     */
    public static void tap(String deviceId, int x, int y) {
        String command = String.format("adb -s %s shell input tap %d %d", deviceId, x, y);
        executor.executeCommand(command).assertCode();
    }


    /**
     * Double Tap a coordinate on device
     * @param deviceId device Id
     * @param x point to the left
     * @param y point to the top
     */
    public static void doubleTap(String deviceId, int x, int y) {
        // Only the part before "&" is formatted as the adb argument. The text after it is part of
        // the same command string.
        String command = String.format("adb -s %s shell input tap %d %d & sleep 0.2; input tap %d %d", deviceId, x, y,
                x, y);
        executor.executeCommand(command).assertCode();
    }

    /**
     * Swipe from a point1 to a point2 on the device screen
     * @param deviceId device Id
     * @param xStart point1 to the left
     * @param yStart point1 to the top
     * @param xEnd point2 to the left
     * @param yEnd point2 to the top
     */
    public static void swipe(String deviceId, int xStart, int yStart, int xEnd, int yEnd) {
        String command = String.format("adb -s %s shell input swipe %d %d %d %d", deviceId, xStart, yStart, xEnd, yEnd);
        executor.executeCommand(command).assertCode();
    }

    /**
     * Swipe from a point1 to a point2 on the device screen
     * @param deviceId device Id
     * @param xStart point1 to the left
     * @param yStart point1 to the top
     * @param xEnd point2 to the left
     * @param yEnd point2 to the top
     * @param delay time in milliseconds of pressing on the screen
     */
    public static void swipe(String deviceId, int xStart, int yStart, int xEnd, int yEnd, long delay) {
        String command = String.format("adb -s %s shell input swipe %d %d %d %d %d", deviceId, xStart, yStart, xEnd, yEnd, delay);
        executor.executeCommand(command).assertCode();
    }

    /**
     * Long press a coordinate on the device screen for a determined time
     * @param deviceId device Id
     * @param x point to the left
     * @param y point to the top
     */
    public static void longPress(String deviceId, int x, int y){
        // A long press is a swipe that starts and ends on the same point and is held for 1000 ms.
        swipe(deviceId, x, y, x, y, 1000);
    }


    /**
     * Type some text on the focused field of the device
     * @param deviceId device ID
     * @param text text to type
     */
    public static void sendText(String deviceId, String text) {
        // Shell metacharacters and backslashes get a backslash so the device shell passes them
        // through literally. Spaces become "%s", which "input text" types as a space. Example: "a
        // b&c" becomes "a%sb\&c".
        String escapedText = text.replaceAll("([()<>|;&*~\"'$\\\\])", "\\\\$1").replace(" ", "%s");
        String command = String.format("adb -s %s shell input text \"%s\"", deviceId, escapedText);
        executor.executeCommand(command).assertCode();
    }


    /**
     * Take a screenshot of the screen
     * @param deviceId device ID
     * @return a array of bytes with the screenshot. The bytes can be saved if the extension is defined
     * (png, jpeg, ect.) or the ByteInputStream can be defined to work with the file
     */
    public static byte[] screenshot(String deviceId) {
        // exec-out returns the raw PNG bytes. "shell" can rewrite line endings and corrupt binary
        // output.
        String command = String.format("adb -s %s exec-out screencap -p", deviceId);
        CommandResult result = executor.executeCommand(command);
        result.assertCode();
        return result.getOutput();
    }

    /**
     * Open an Android App on the device
     * @param device the device ID
     * @param appPackage App package name (e.g com.android.calculator2)
     * @param appActivity App activity name (e.g com.android.calculator2.Calculator)
     */
    public static void openApplication(String device, String appPackage, String appActivity){
        String command = "adb -s "+device+" shell am start -n "+appPackage+"/"+appActivity;
        executor.executeCommand(command).assertCode();
    }


    /**
     * Close an Android App on the device
     * @param device the device ID
     * @param appPackage App package name (e.g com.android.calculator2)
     */
    public static void closeApplication(String device, String appPackage){
        String command = "adb -s "+device+" shell am force-stop "+appPackage;
        executor.executeCommand(command).assertCode();
        // After force-stop there is a fixed 5 second pause before the caller continues.
        Util.Wait(5000);
    }

    /**
     * Close keyboard on the device
     * @param device the device ID
     */
    public static void closeKeyboard(String device){
        // 111 is the Android KEYCODE_ESCAPE key event.
        String command = "adb -s "+device+" shell input keyevent 111";
        executor.executeCommand(command).assertCode();
    }


    /**
     * Enter key on a keyboard on the device
     * @param device the device ID
     */
    public static void enterKeyboard(String device){
        // 66 is the Android KEYCODE_ENTER key event.
        String command = "adb -s "+device+" shell input keyevent 66";
        executor.executeCommand(command).assertCode();
    }


    /**
     * Clear app data on the device
     * @param device the device ID
     * @param appPackage App package name (e.g com.android.calculator2)
     */
    public static void clearData(String device, String appPackage) {
        String command = "adb -s " + device + " shell pm clear " + appPackage;
        executor.executeCommand(command).assertCode();
    }

    /**
     * Get phone manufacturer
     * @param device the device ID
     */
    public static String getManufacturer(String device) {
        String command = "adb -s " + device + " shell getprop ro.product.manufacturer";
        // trim drops the line break that getprop prints after the value.
        return sendCommandWithAnswer(command).trim();
    }

    /**
     * Get phone brand
     * @param device the device ID
     */
    public static String getBrand(String device) {
        String command = "adb -s " + device + " shell getprop ro.product.brand";
        return sendCommandWithAnswer(command).trim();
    }

    /**
     * Get phone model
     * @param device the device ID
     */
    public static String getModel(String device) {
        String command = "adb -s " + device + " shell getprop ro.product.model";
        return sendCommandWithAnswer(command).trim();
    }

    /**
     * Get phone device
     * @param device the device ID
     */
    public static String getDevice(String device) {
        String command = "adb -s " + device + " shell getprop ro.product.device";
        return sendCommandWithAnswer(command).trim();
    }

    /**
     * Get Phone OS
     * @param device the device ID
     */
    public static String getOs(String device) {
        String command = "adb -s " + device + " shell getprop ro.build.version.release";
        return sendCommandWithAnswer(command).trim();
    }

    /**
     * Get phone OS Build
     * @param device the device ID
     */
    public static String getBuildNumber(String device) {
        String command = "adb -s " + device + " shell getprop ro.build.display.id";
        return sendCommandWithAnswer(command).trim();
    }

    /**
     * Get APK VersionName
     * @param device the device ID
     * @param appPackage App package name (e.g com.android.calculator2)
     */
    public static String getVersionNameAPK(String device, String appPackage){
        // The result is every output line containing "versionName", prefix included (for example
        // "versionName=1.2.3"), not only the value. The exit code is not checked.
        String command = "adb -s " + device + " shell dumpsys package " + appPackage + " | grep versionName";
        return sendCommandWithAnswer(command).trim();
    }

    /**
     * Get APK VersionCode
     * @param device the device ID
     * @param appPackage App package name (e.g com.android.calculator2)
     */
    public static String getVersionCodeAPK(String device, String appPackage){
        // As with versionName, this returns whole matching lines such as "versionCode=...
        // minSdk=...", not just the number.
        String command = "adb -s " + device + " shell dumpsys package " + appPackage + " | grep versionCode";
        return sendCommandWithAnswer(command).trim();
    }
}
