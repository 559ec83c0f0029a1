/*
 * Starts a Microsoft Edge session from configuration and tears it down. initializeDriver first
 * picks the driver binary and publishes it as the webdriver.edge.driver system property. The
 * binary comes from WebDriverManager when auto.driver.manager is true, else from edge.driver.path,
 * else from a bundled webdrivers path. It then fills EdgeOptions and creates a
 * WebDriverManager-built, remote or local driver in the inherited driver field. createDriver
 * delegates to initializeDriver, and stopService releases the session only when one exists.
 */
package ta.drivers.web;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.github.bonigarcia.wdm.WebDriverManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.List;

import org.openqa.selenium.Proxy;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.edge.EdgeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ta.drivers.DriverManager;
import ta.utilities.Configuration;

public class EdgeDriverManager extends DriverManager {

	private static final Logger LOG = LoggerFactory.getLogger(EdgeDriverManager.class);

	/**
	 * Read once per instance, so changing the configuration after construction does not switch
	 * modes.
	 */
	private boolean autoDriverDownload = Boolean.parseBoolean(Configuration.get("auto.driver.manager", "false"));

	protected void initializeDriver() throws MalformedURLException {
		String edgeDriverUrl = Configuration.get("edge.driver.url", null);
		String driverPathString = Configuration.get("edge.driver.path", null);
		File driverPath;
		if (autoDriverDownload) {
			WebDriverManager edgedriverManager = WebDriverManager.edgedriver();
			edgedriverManager.setup();
			driverPath = new File(edgedriverManager.getDownloadedDriverPath());
		} else if (driverPathString != null) {
			driverPath = Paths.get(driverPathString).toFile();
		} else {
			driverPath = Paths.get("webdrivers/msedgedriver.exe").toFile();
		}

		System.setProperty("webdriver.edge.driver", driverPath.toString());

		EdgeOptions options = new EdgeOptions();

		String proxy = Configuration.get("browser.proxy", null);
		if (proxy != null) {
			options.setProxy(new Proxy()
					.setAutodetect(false)
					.setHttpProxy(proxy)
					.setSslProxy(proxy)
			);
		}

		// Any value other than "true", in any letter case, leaves out the start-maximized
		// argument.
		boolean startMaximized = Configuration.get("edge.startMaximized", "true").equalsIgnoreCase("true");
		if (startMaximized) {
			LOG.info("Edge starting maximized");
			options.addArguments("start-maximized");
		}

		String userdata = Configuration.get("edge.userDataDir", null);

		if (userdata != null) {
			// For example {user.home}/edge-profile with user.home set to /home/u becomes
			// /home/u/edge-profile, which is then made absolute before being passed as
			// user-data-dir.
			userdata = userdata.replace("{user.home}", System.getProperty("user.home"));
			LOG.info("Using Edge user-data-dir: {}", Paths.get(userdata).toAbsolutePath());
			options.addArguments("user-data-dir=" + Paths.get(userdata).toAbsolutePath());
		}

		String additionalArgsString = Configuration.get("edge.additionalArguments", null);

		if (additionalArgsString != null) {
			LOG.debug("Using following additional arguments: {}", additionalArgsString);
			// The setting must be a JSON array of strings, e.g. ["--inprivate","--disable-gpu"],
			// and each element is added as its own browser argument.
			List<String> args = new Gson().fromJson(additionalArgsString, new TypeToken<List<String>>() {
			}.getType());
			args.forEach(options::addArguments);
		}

		// In auto mode edge.driver.url is ignored and WebDriverManager creates the driver with the
		// collected options.
		if (autoDriverDownload) {
			driver = WebDriverManager.edgedriver().capabilities(options).create();
		} else {
			if (edgeDriverUrl != null) {
				LOG.info("Using remote edge driver {}", edgeDriverUrl);
				driver = new RemoteWebDriver(new URL(edgeDriverUrl), options, false);
			} else {
				driver = new EdgeDriver(options);
			}
		}

		driver.manage().window().maximize();
	}

	@Override
	protected void createDriver() throws Exception {
		initializeDriver();
	}

	@Override
	public void startService() {

	}

	@Override
	public void stopService() {
		if (driver != null) {
			closeDriver();
			quitDriver();
		}
	}

}
