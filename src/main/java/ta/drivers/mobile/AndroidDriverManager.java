/*
 * Builds the Appium capability set for an Android run and opens an AndroidDriver against the
 * configured Appium hub. createDriver always adds the platform and automation settings. It adds
 * Chrome browser settings for web runs, then device settings, and for native runs it adds
 * permission, unlock and app package and activity settings. Values come from AutomixArgs,
 * environment variables and Configuration. No local service is started, and stopService quits the
 * driver.
 */
package ta.drivers.mobile;

import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.appium.java_client.android.AndroidDriver;

import java.net.URL;
import java.util.List;

import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ta.drivers.DriverManager;
import ta.entities.AutomixArgs;
import ta.entities.Util;
import ta.utilities.Configuration;

/**
 * Get Driver for android
 */
public class AndroidDriverManager extends DriverManager {
    private static final Logger LOG = LoggerFactory.getLogger(AndroidDriverManager.class);
    private static final String PLATFORM_NAME = "Android";
    private static final String DEVICE_NAME = "Android";
    private static final String BROWSER_NAME = "Chrome";
    private static final String AUTOMATION_NAME = "UiAutomator2";

    @Override
    public void startService() {
        // nothing to do here
    }

    @Override
    public void stopService() {
        this.quitDriver();
    }

    private void addLocalDeviceCapabilities(DesiredCapabilities capabilities) {

        capabilities.setCapability("deviceName", DEVICE_NAME);
        // The udid is set only when one is known. Otherwise the capability is left out and only a
        // warning is logged.
        String udid = Util.getDeviceUdid();
        if (udid != null) {
            capabilities.setCapability("udid", udid);
            LOG.info("Using device id '{}'", udid);
        } else {
            LOG.warn("No device serial configured, this may cause problems");
        }

        // For web runs this sets chromedriverExecutable again, read with no default, and so
        // replaces the value set by addWebExecutionCapabilities, which createDriver calls first.
        // For native runs app comes from appium.android.appPath and is null when that key is
        // missing.
        if (AutomixArgs.isWeb()) {
            String chromedriverPath = Util.isWindows() ? "chromedriver.path.win" : "chromedriver.path";
            capabilities.setCapability("chromedriverExecutable", Configuration.get(chromedriverPath));
        } else {
            capabilities.setCapability("app",
                    Configuration.get("appium.android.appPath", null));
        }

    }

    private void addWebExecutionCapabilities(DesiredCapabilities capabilities) {
        // execution with chrome
        capabilities.setCapability("browserName", BROWSER_NAME);
        String chromedriverPath = Util.isWindows() ? "chromedriver.path.win" : "chromedriver.path";
        // Set only when the key exists, though addLocalDeviceCapabilities later sets it again.
        String driverPath = Configuration.get(chromedriverPath, null);
        if (driverPath != null) {
            capabilities.setCapability("chromedriverExecutable", driverPath);
        }

        // add chromeoptions to configure chrome
        String chromeOptions = Configuration.get("chromeOptions", null);
        // chromeOptions holds a JSON array of argument strings, such as
        // ["--incognito","--disable-gpu"], and each string is added as a Chrome argument.
        if(chromeOptions != null){
            ChromeOptions options = getChromeOptions(chromeOptions);
            capabilities.setCapability("goog:chromeOptions", options);
        }

        LOG.info("Using mobile android browser '{}'", BROWSER_NAME);
    }

    private void addGenericCapabilities(DesiredCapabilities capabilities) {
        capabilities.setCapability("automationName", AUTOMATION_NAME);
        capabilities.setCapability("platformName", PLATFORM_NAME);
        // Both values are sent as strings, with defaults "true" and "500".
        capabilities.setCapability("noReset", Configuration.get("appium.noReset", "true"));
        capabilities.setCapability("newCommandTimeout", Configuration.get("appium.newCommandTimeout", "500"));

        String useW3cString = Configuration.get("chrome.use.w3c", null);
        // The w3c flag is sent only when chrome.use.w3c is configured. Any value other than a
        // case-insensitive "true" sends false.
        if (useW3cString != null){
            boolean useW3c = Boolean.parseBoolean(useW3cString);
            capabilities.setCapability("appium:chromeOptions", ImmutableMap.of("w3c", useW3c));
        }

        // Screen record
        String screenshotStreamPort = System.getenv("SCREENSHOT_STREAM_PORT");
        // Setting SCREENSHOT_STREAM_PORT turns on the MJPEG stream, so a value of 9100 sets
        // mjpegServerPort to 9100. A non-numeric value makes parseInt throw, and driver creation
        // fails.
        boolean screenRecordingEnabled = screenshotStreamPort != null;
        if (screenRecordingEnabled) {
            int port = Integer.parseInt(screenshotStreamPort);
            LOG.info("Using mjpegServerPort {}", screenshotStreamPort);

            capabilities.setCapability("mjpegServerPort", Integer.valueOf(port));
            capabilities.setCapability("mjpegScreenshotUrl", "0.0.0.0");
        }
    }

    /**
     * The app package from automix args, env or conf (in that order), null when none names it
     */
    public static String getAppPackage() {
        // Each source is read only when the previous one gave null, so an empty string stops the
        // search.
        String appPackage = AutomixArgs.getAppPackage();
        if (appPackage == null) {
            appPackage = System.getenv("appPackage");
        }
        if (appPackage == null) {
            appPackage = Configuration.get("app.package", null);
        }
        return appPackage;
    }

    /**
     * Resolves the activity, wait activity and wait package with the same args, environment,
     * configuration precedence as getAppPackage. capabilityPrefix goes before each key, so
     * "appium:" would give appium:appActivity; the local device path passes "".
     */
    private void addAppActivityCapabilities(DesiredCapabilities capabilities, String capabilityPrefix) {
        String appActivity = AutomixArgs.getAppActivity();
        if (appActivity == null) {
            appActivity = System.getenv("appActivity");
        }
        if (appActivity == null) {
            appActivity = Configuration.get("app.activity", null);
        }

        String appPackage = getAppPackage();

        String appWaitActivity = AutomixArgs.getAppWaitActivity();
        if (appWaitActivity == null) {
            appWaitActivity = System.getenv("appWaitActivity");
        }
        if (appWaitActivity == null) {
            appWaitActivity = Configuration.get("app.waitActivity", null);
        }

        String appWaitPackage = AutomixArgs.getAppWaitPackage();
        if (appWaitPackage == null) {
            appWaitPackage = System.getenv("appWaitPackage");
        }
        if (appWaitPackage == null) {
            appWaitPackage = Configuration.get("app.waitPackage", null);
        }

        // Values that stay unresolved are still set, as null capabilities.
        capabilities.setCapability(capabilityPrefix + "appWaitPackage", appWaitPackage);
        capabilities.setCapability(capabilityPrefix + "appPackage", appPackage);
        capabilities.setCapability(capabilityPrefix + "appWaitActivity", appWaitActivity);
        capabilities.setCapability(capabilityPrefix + "appActivity", appActivity);

        LOG.info("Using appPackage '{}'", appPackage);
        LOG.info("Using appActivity '{}'", appActivity);
    }

    private void addLocalDeviceNonWebCapabilities(DesiredCapabilities capabilities) {
        capabilities.setCapability("autoGrantPermissions", true);

        // additional appium capabilities
        capabilities.setCapability("unlockType", Configuration.get("appium.android.unlockType", null));
        capabilities.setCapability("unlockKey", Configuration.get("appium.android.unlockKey", null));
        capabilities.setCapability("disableWindowAnimation", Configuration.get("appium.android.disableWindowAnimation", null));
        // parseBoolean treats every value except a case-insensitive "true" as false, and the
        // default is "true".
        capabilities.setCapability("autoLaunch", Boolean.parseBoolean(Configuration.get("appium.android.autoLaunch", "true")));
        // With the no-app flag, permissions, unlock and autoLaunch are kept, but forceAppLaunch,
        // noSign and the app package and activity capabilities are skipped.
        if (AutomixArgs.isNoApp()) {
            LOG.info("No app execution!");
            return;
        }

        String forceAppLaunch = Configuration.get("forceAppLaunch", null);
        if (forceAppLaunch != null) {
            capabilities.setCapability("forceAppLaunch", forceAppLaunch);
        }
        capabilities.setCapability("noSign", Boolean.valueOf(Configuration.get("appium.android.nosign", "true")));

        this.addAppActivityCapabilities(capabilities, "");
    }

    /**
     * Returns appium hub
     */
    private String getAppiumUrl(){
        // A configured hub takes precedence over the APPIUM_URL environment variable.
        String appiumHub = Configuration.get("appium.hub.url", null);
        if (appiumHub == null) {
            appiumHub = System.getenv("APPIUM_URL");
        }

        // A URL containing @, where user info sits in a URL, is returned without being logged.
        if (!appiumHub.contains("@"))
            LOG.info("Starting Android Driver with appium hub {}...", appiumHub);
        return appiumHub;
    }

    @Override
    protected void createDriver() throws Exception {
        DesiredCapabilities capabilities = new DesiredCapabilities();

        // generic capabilities
        this.addGenericCapabilities(capabilities);
        // The order matters because addLocalDeviceCapabilities runs after the web step and can
        // overwrite what it set.
        if (AutomixArgs.isWeb()) {
            // web capabilities
            this.addWebExecutionCapabilities(capabilities);
        }

        // capabilities related to a local device
        this.addLocalDeviceCapabilities(capabilities);
        if (!AutomixArgs.isWeb()) {
            this.addLocalDeviceNonWebCapabilities(capabilities);
        }

        LOG.info("Capability map: {}", capabilities.toJson());
        // The hub URL is resolved only now, after the capability map has been logged.
        driver = new AndroidDriver(new URL(this.getAppiumUrl()), capabilities);
    }

    /**
     * Build chromeOptions
     */
    private ChromeOptions getChromeOptions(String chromeOptions) {
        ChromeOptions options = new ChromeOptions();

        LOG.debug("Setting the following chromeOptions: {}", chromeOptions);
        // Gson parses the string as a JSON array of strings, and malformed JSON makes fromJson
        // throw, so driver creation fails.
        List<String> args = new Gson().fromJson(chromeOptions, new TypeToken<List<String>>(){}.getType());

        args.forEach(options::addArguments);

        return options;
    }
}
