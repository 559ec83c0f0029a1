/*
 * Builds an iOS driver through the TestProject SDK from the configured token, device UDID and
 * bundle ID. stopService closes the runner that createDriver made, so createDriver must run first.
 */
package ta.drivers.testproject;

import io.testproject.java.sdk.v2.Runner;

import java.io.IOException;

import org.openqa.selenium.WebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ta.drivers.DriverManager;
import ta.entities.Util;
import ta.utilities.Configuration;

public class TestProjectIOSDriverManager extends DriverManager {
	private static final Logger LOG = LoggerFactory.getLogger(TestProjectIOSDriverManager.class);

	private Runner runner;

	@Override
	public void startService() {
	}

	@Override
	public void stopService() {
		try {
			// Close failures are only printed, not rethrown.
			runner.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void createDriver() throws Exception {
		String udid = Util.getDeviceUdid();
		String bundle = Configuration.get("iOS.bundleID");

		try {
			// The device name is fixed as "device1"; a creation failure is printed and then
			// rethrown to the caller.
			runner = Runner.createIOS(Configuration.get("testProject.devToken"), udid, "device1", bundle);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		LOG.info("Starting iOS TestProject driver ...");

		this.driver = (WebDriver) runner.getDriver();

	}

}
