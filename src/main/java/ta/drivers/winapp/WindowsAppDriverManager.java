/*
 * Opens Windows application sessions through a WindowsDriver connected to the hub at
 * winAppDriver.url. createDriver launches the configured application with an optional argument
 * string, working directory and platform. When the hub reports that it cannot locate the opened
 * application, it falls back to a desktop Root session. createDesktopSession and
 * attachToTopWindows each replace the inherited driver field with a fresh session and return it,
 * so the earlier session is no longer held here.
 */
package ta.drivers.winapp;

import io.appium.java_client.windows.WindowsDriver;

import java.net.MalformedURLException;
import java.net.URL;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ta.drivers.DriverManager;
import ta.utilities.Configuration;

public class WindowsAppDriverManager extends DriverManager {

	private static final Logger LOG = LoggerFactory.getLogger(WindowsAppDriverManager.class);

	/**
	 * Nothing is started; every session connects to the endpoint named by winAppDriver.url.
	 */
	@Override
	public void startService() {

	}

	@Override
	public void stopService() {
		driver.close();
	}

	@Override
	protected void createDriver() throws Exception {
		DesiredCapabilities capabilities = new DesiredCapabilities();
		capabilities.setCapability("app", Configuration.get("winAppDriver.applicationPath"));

		if (Configuration.hasKey("winAppDriver.appArguments")) {
			capabilities.setCapability("appArguments", Configuration.get("winAppDriver.appArguments"));
		}

		if (Configuration.hasKey("winAppDriver.appWorkingDir")) {
			capabilities.setCapability("appWorkingDir", Configuration.get("winAppDriver.appWorkingDir"));
		}

		if (Configuration.hasKey("winAppDriver.platformName")) {
			capabilities.setCapability("platformName", Configuration.get("winAppDriver.platformName"));
		}

		String winAppDriverHub = Configuration.get("winAppDriver.url");

		LOG.info("Starting Desktop driver with desktop driver hub {}...", winAppDriverHub);

		// Only a failure whose message contains the locate text triggers the fallback; any other
		// WebDriverException is rethrown unchanged.
		try {
			driver = new WindowsDriver(new URL(winAppDriverHub), capabilities);
		} catch (WebDriverException e) {
			//The application window could not be located, so fall back to a desktop session
			if (e.getMessage().contains("Failed to locate opened application")) {
				LOG.info("Failed To locate Main Windows opening a desktop Session");
				DesiredCapabilities appCapabilities = new DesiredCapabilities();
				appCapabilities.setCapability("app", "Root");
				driver = new WindowsDriver(new URL(winAppDriverHub), appCapabilities);
			} else {
				throw e;
			}
		}

	}

	//Opens a desktop session, giving access to all top-level windows
	WebDriver createDesktopSession() throws MalformedURLException {
		String winAppDriverHub = Configuration.get("winAppDriver.url");
		DesiredCapabilities desktopCapabilities = new DesiredCapabilities();
		desktopCapabilities.setCapability("app", "Root");
		driver = new WindowsDriver(new URL(winAppDriverHub), desktopCapabilities);
		return driver;
	}

	/**
	 * The window string goes unchanged into the appTopLevelWindow capability; WindowsAppDriverUtil
	 * passes a native window handle in hexadecimal, e.g. 1234 becomes 4d2.
	 */
	WebDriver attachToTopWindows(String window) throws MalformedURLException {
		String winAppDriverHub = Configuration.get("winAppDriver.url");
		DesiredCapabilities appCapabilities = new DesiredCapabilities();
		appCapabilities.setCapability("appTopLevelWindow", window);
		driver = new WindowsDriver(new URL(winAppDriverHub), appCapabilities);
		return driver;
	}
}
