/*
 * Creates a maximized Safari session on the inherited driver field, choosing WebDriverManager or a
 * direct SafariDriver by configuration; stopService closes and then quits that driver.
 */
package ta.drivers.web;

import io.github.bonigarcia.wdm.WebDriverManager;

import org.openqa.selenium.safari.SafariDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ta.drivers.DriverManager;
import ta.utilities.Configuration;

public class SafariDriverManager extends DriverManager {

	/**
	 * Read once per instance; a missing setting defaults to false, and any value other than "true"
	 * (ignoring case) disables automatic download.
	 */
	private final boolean autoDriverDownload = Boolean.parseBoolean(Configuration.get("auto.driver.manager", "false"));

	private static final Logger LOG = LoggerFactory.getLogger(SafariDriverManager.class);

	protected void initializeDriver() {
		if (autoDriverDownload) {
			driver = WebDriverManager.safaridriver().create();
		} else {
			driver = new SafariDriver();
		}
		driver.manage().window().maximize();
	}

	@Override
	protected void createDriver() throws Exception {
		LOG.debug("Creating Safari driver...");
		initializeDriver();
	}

	@Override
	public void startService() {

	}

	@Override
	public void stopService() {
		closeDriver();
		quitDriver();
	}

}
