/*
 * Builds an Appium capability set for iOS runs, opens an IOSDriver against an Appium server, and
 * later shuts it down. createDriver adds capabilities in a fixed order: generic ones first, then
 * browser ones for web runs, then device and WebDriverAgent ones for every run, then bundle id and
 * platform version for native or hybrid runs. The values come from Configuration, AutomixArgs and
 * environment variables. createDriver and stopService both check the SCREENSHOT_STREAM_PORT
 * variable, so screen recording starts and stops under the same condition.
 */
package ta.drivers.mobile;

import io.appium.java_client.ios.IOSDriver;
import io.appium.java_client.ios.IOSStartScreenRecordingOptions;

import java.net.URL;

import org.openqa.selenium.remote.DesiredCapabilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ta.drivers.DriverManager;
import ta.entities.AutomixArgs;
import ta.entities.Util;
import ta.utilities.Configuration;

/**
 * Appium driver implementation for iOS.
 */
public class IOSDriverManager extends DriverManager {
	private static final Logger LOG = LoggerFactory.getLogger(IOSDriverManager.class);
	private static final String PLATFORM_NAME = "iOS";
	private static final String DEVICE_NAME = "device1";
	private static final String BROWSER_NAME = "Safari";
	private static final String AUTOMATION_NAME = "XCUITest";
	private static final int MIN_PORT = 50000;
	private static final int MAX_PORT = 60000;

	/**
	 * Number of attempts createDriver makes. It must stay at least 1, because with no attempts
	 * lastException is still null when it is thrown.
	 */
	private static final int DRIVER_START_RETRIES = 3;

	@Override
	public void startService() {
	}

	@Override
	public void stopService() {
		// Recording is stopped only when the same variable that made createDriver start it is set.
		String screenshotStreamPort = System.getenv("SCREENSHOT_STREAM_PORT");
		if (screenshotStreamPort != null) {
			LOG.info("Stopping screen recording");
			((IOSDriver) driver).stopRecordingScreen();
		}

		// Check if we got any driver initialized to be closed/quit
		closeDriver();
		quitDriver();
	}

	/**
	 * Add iOS generic capabilities.
	 *
	 * @param capabilities DesiredCapabilities instance
	 */
	private void addGenericCapabilities(final DesiredCapabilities capabilities) {
		capabilities.setCapability("appium:automationName", AUTOMATION_NAME);
		capabilities.setCapability("platformName", PLATFORM_NAME);
		capabilities.setCapability("appium:noReset", Boolean.parseBoolean(Configuration.get("appium.noReset", "false")));
		// Appium reads newCommandTimeout in seconds, so the default 3600 lets a session sit idle
		// for one hour.
		capabilities.setCapability("appium:newCommandTimeout",
				Integer.parseInt(Configuration.get("appium.newCommandTimeout.ios", "3600")));
		capabilities.setCapability("appium:useJSONSource", true);
		// 20 * 60 * 1000 = 1,200,000 milliseconds, which is twenty minutes.
		capabilities.setCapability("appium:appPushTimeout", 20 * 60 * 1000);
		// Auto accept alerts!
		capabilities.setCapability("appium:autoAcceptAlerts",
				Boolean.parseBoolean(Configuration.get("appium.autoAcceptAlerts", "true")));
	}

	/**
	 * Capabilities for WEB execution.
	 *
	 * @param capabilities DesiredCapabilities instance
	 */
	private void addWebExecutionCapabilities(final DesiredCapabilities capabilities) {
		capabilities.setCapability("appium:browserName", BROWSER_NAME);
		LOG.info("Using mobile iOS browser '{}'", BROWSER_NAME);

	}

	/**
	 * Add local device capabilities for appium.
	 *
	 * @param capabilities DesiredCapabilities instance
	 */
	private void addLocalDeviceCapabilities(final DesiredCapabilities capabilities) {
		capabilities.setCapability("appium:deviceName", DEVICE_NAME);

		// Get device id
		final String udid = Util.getDeviceUdid();

		if (udid != null) {
			capabilities.setCapability("appium:udid", udid);

			LOG.info("Using device id '{}'", udid);
		} else {
			LOG.warn("No device serial configured, this may cause problems");
		}

		// Adding some WDA options
		capabilities.setCapability("appium:wdaLaunchTimeout", 10000);
		capabilities.setCapability("appium:wdaStartupRetries", 1);
		capabilities.setCapability("appium:showXcodeLog", false);

		// Check a few extra capabilities for WebDriverAgent
		boolean addExtraWDACapabilities = Boolean.parseBoolean(Configuration.get("wda_extra_capability", "false"));

		if (addExtraWDACapabilities) {
			capabilities.setCapability("appium:webDriverAgentUrl", Configuration.get("wda_url", "http://localhost:8100/"));
			capabilities.setCapability("appium:useXctestrunFile", true);
			capabilities.setCapability("appium:skipLogCapture", true);
			capabilities.setCapability("appium:use_prebuilt_wda", false);
		} else {
			capabilities.setCapability("appium:use_prebuilt_wda", true);
		}

		// This is set for every run, web runs included; when appium.ios.appPath is absent, the
		// capability value is null.
		capabilities.setCapability("app", Configuration.get("appium.ios.appPath", null));
	}

	/**
	 * The app's bundle id from automix args, env or conf (in that order)
	 */
	public static String getBundleId() {
		// The first non-null source wins. For example, with no automix argument but a bundleId
		// environment variable set, the iOS.bundleID key is never read. The result is null when
		// all three are absent.
		String bundleId = AutomixArgs.getAppBundleId();
		if (bundleId == null)
			bundleId = System.getenv("bundleId");
		if (bundleId == null)
			bundleId = Configuration.get("iOS.bundleID");
		return bundleId;
	}

	/**
	 * Add local devices & simulators capabilities.
	 *
	 * @param capabilities DesiredCapabilities instance
	 */
	private void addLocalDeviceNonWebCapabilities(final DesiredCapabilities capabilities) {

		// Nothing is added for runs flagged as having no app. Otherwise platformVersion falls back
		// to "14" when iOS.platformVersion is unset.
		if (!AutomixArgs.isNoApp()) {
			String bundleId = getBundleId();

			capabilities.setCapability("appium:bundleId", bundleId);
			LOG.info("Using bundle id '{}'", bundleId);

			String platformVersion = Configuration.get("iOS.platformVersion", "14");
			capabilities.setCapability("appium:platformVersion", platformVersion);
			LOG.info("Using platformVersion '{}'", platformVersion);
		}
	}

	@Override
	protected void createDriver() throws Exception {
		final DesiredCapabilities capabilities = new DesiredCapabilities();

		// Adding generic capabilities
		addGenericCapabilities(capabilities);

		// Capabilities for WEB execution
		if (AutomixArgs.isWeb()) {
			addWebExecutionCapabilities(capabilities);
		}

		// Local device/simulator capabilities
		addLocalDeviceCapabilities(capabilities);

		// Capabilities for native and hybrid apps
		if (!AutomixArgs.isWeb()) {
			addLocalDeviceNonWebCapabilities(capabilities);
		}

		// If screenshotStream is enabled
		String screenshotStreamPort = System.getenv("SCREENSHOT_STREAM_PORT");
		boolean screenRecordingEnabled = screenshotStreamPort != null;

		// Check if screen recording is enabled
		if (screenRecordingEnabled) {
			LOG.info("Using mjpegServerPort {}", screenshotStreamPort);
			// The variable's mere presence turns streaming on, and its value must parse as an int;
			// otherwise parseInt throws before any driver is created.
			int port = Integer.parseInt(screenshotStreamPort);
			capabilities.setCapability("mjpegServerPort", port);
			capabilities.setCapability("mjpegScreenshotUrl", "0.0.0.0");
		}

		LOG.info("Capability map: {}", capabilities.toJson());

		Exception lastException = null;

		// Create iOS driver and retry if neccesary
		for (int i = 0; i < DRIVER_START_RETRIES; ++i) {
			// This local variable shadows the driver field. The field is assigned only after
			// creation and recording setup both succeed, so a failed attempt never leaves a
			// half-built driver in it.
			IOSDriver driver = null;
			try {

				driver = new IOSDriver(new URL(getAppiumUrl()), capabilities);
				if (screenshotStreamPort != null) {
					driver.setMjpegServerFramerate(60);
					driver.setMjpegServerScreenshotQuality(50);
					driver.setMjpegScalingFactor(50);

					driver.startRecordingScreen(IOSStartScreenRecordingOptions.startScreenRecordingOptions()
							.withVideoQuality(IOSStartScreenRecordingOptions.VideoQuality.LOW).withFps(1));
				}

				this.driver = driver;

				LOG.info("Driver is ready!");
				return;
			} catch (final Exception e) {
				// A driver that was created but failed later, for example in startRecordingScreen,
				// is quit before the next attempt. After the third failure, the last exception is
				// rethrown.
				if (driver != null) driver.quit();
				LOG.warn("Retrying driver creation: {}", e.getMessage());
				lastException = e;
			}
		}

		throw lastException;
	}

	private String getAppiumUrl() {
		// The appium.hub.url key takes precedence over the APPIUM_URL environment variable. A URL
		// containing '@' is returned without being logged.
		String appiumHub = Configuration.get("appium.hub.url", null);
		if (appiumHub == null)
			appiumHub = System.getenv("APPIUM_URL");

		if (!appiumHub.contains("@"))
			LOG.info("Starting iOS Driver with appium hub {}...", appiumHub);

		return appiumHub;
	}

}
