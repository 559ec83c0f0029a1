/*
 * Builds an Android driver through the TestProject SDK from the configured token, device UDID, app
 * package and activity. stopService closes the runner that createDriver made, so createDriver must
 * run first.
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

public class TestProjectAndroidDriverManager extends DriverManager {
	private static final Logger LOG = LoggerFactory.getLogger(TestProjectAndroidDriverManager.class);

	private Runner runner;

	@Override
	public void startService() {
	}

	@Override
	public void stopService() {
		try {
			// Close failures are only printed, so stopService returns normally.
			runner.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void createDriver() throws Exception {
		String udid = Util.getDeviceUdid();
		String appActivity = Configuration.get("app.activity");
		String appPackage = Configuration.get("app.package");

		runner = Runner.createAndroid(Configuration.get("testProject.devToken"), udid, appPackage, appActivity);
		LOG.info("Starting Android TestProject driver ...");

		// The runner's driver is cast to WebDriver and kept in the inherited driver field.
		this.driver = (WebDriver) runner.getDriver();
	}

}
