/*
 * Starts a Firefox session through geckodriver and manages a local geckodriver service.
 * getDriverPath chooses the geckodriver binary, from WebDriverManager in auto mode or else from
 * firefox.driver.path over a bundled default. initializeDriver builds FirefoxOptions with fixed
 * arguments, a profile, and an optional proxy, binary, user agent, headless mode, window size and
 * extra arguments, then creates an auto, remote or local driver. geService is assigned only in
 * startService and is handed to the local FirefoxDriver, so that branch depends on startService
 * having run first. stopService quits the driver and stops the service if it is running.
 */
package ta.drivers.web;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.github.bonigarcia.wdm.WebDriverManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.openqa.selenium.Proxy;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxDriverLogLevel;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.firefox.GeckoDriverService;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ta.drivers.DriverManager;
import ta.entities.AutomixArgs;
import ta.utilities.Configuration;

public class FirefoxDriverManager extends DriverManager {

	private static final Logger LOG = LoggerFactory.getLogger(FirefoxDriverManager.class);

	private boolean autoDriverDownload = Boolean.parseBoolean(Configuration.get("auto.driver.manager", "false"));

	private GeckoDriverService geService;

	/**
	 * In auto mode each call goes through WebDriverManager setup; otherwise the configured path,
	 * when present, replaces the bundled default.
	 */
	private Path getDriverPath() {
		Path driverPath;
		if (autoDriverDownload) {
			WebDriverManager geckodriverManager = WebDriverManager.firefoxdriver();
			geckodriverManager.setup();
			driverPath = Paths.get(geckodriverManager.getDownloadedDriverPath());
		} else {
			driverPath = Paths.get("webdrivers/geckodriver_win32/geckodriver.exe");
			String driverPathString = Configuration.get("firefox.driver.path", null);

			if (driverPathString != null) {
				driverPath = Paths.get(driverPathString);
			}
		}
		return driverPath;
	}

	protected void initializeDriver() throws MalformedURLException {
		String geckoDriverUrl = Configuration.get("gecko.driver.url", null);

		System.setProperty("webdriver.gecko.driver", getDriverPath().toString());

		// The profile collects the preferences set below and is attached to the options only after
		// all of them are in place.
		FirefoxProfile profile = new FirefoxProfile();
		FirefoxOptions options = new FirefoxOptions();

		options.addArguments("--lang=en");

		options.addArguments("--no-sandbox");

		options.addArguments("--disable-dev-shm-usage");

		options.addArguments("--start-maximized");

		options.addArguments("--disable-popup-blocking");

		String proxy = Configuration.get("browser.proxy", null);
		if (proxy != null) {
			options.setProxy(new Proxy()
					.setAutodetect(false)
					.setHttpProxy(proxy)
					.setSslProxy(proxy)
			);
		}

		String binary = null;
		if (autoDriverDownload) {
			// In auto mode the browser executable located by WebDriverManager becomes the binary,
			// and firefox.bin.location is not read.
			binary = WebDriverManager.firefoxdriver().getBrowserPath().get().toString();
		} else {
			binary = Configuration.get("firefox.bin.location", null);
		}

		if (binary != null) {
			options.setBinary(binary);
		}

		profile.setPreference("intl.accept_languages", "en");

		String userAgent = Configuration.get("firefox.userAgent", null);

		if (userAgent != null) {
			LOG.info("Using following userAgent: {}", userAgent);
			profile.setPreference("general.useragent.override", userAgent);
		}

		options.setProfile(profile);

		options.setLogLevel(FirefoxDriverLogLevel.FATAL);

		options.addArguments("-private-window");

		boolean headless = Configuration.get("firefox.headless", "false").equalsIgnoreCase("true");

		if (headless) {
			options.addArguments("--headless");
		}

		// The dim parameter gives width and height separated by x in either case, e.g. "1280X720"
		// lowercases to "1280x720" and yields --width=1280 and --height=720.
		String dimPage = AutomixArgs.getDynamicParams().get("dim");
		if (dimPage != null) {
			LOG.info("Using following dim: {}", dimPage);
			options.addArguments("--width=" + dimPage.toLowerCase().split("x")[0]);
			options.addArguments("--height=" + dimPage.toLowerCase().split("x")[1]);
		}

		String additionalArgsString = Configuration.get("firefox.additionalArguments", null);

		if (additionalArgsString != null) {
			LOG.debug("Using following additional arguments: {}", additionalArgsString);
			// Expects a JSON array of strings; each element becomes a separate browser argument.
			List<String> args = new Gson().fromJson(additionalArgsString, new TypeToken<List<String>>() {
			}.getType());
			args.forEach(options::addArguments);
		}

		if (autoDriverDownload) {
			LOG.info("Using AUTOMATIC Driver Manager");
			driver = WebDriverManager.firefoxdriver().capabilities(options).create();
		} else {
			if (geckoDriverUrl != null) {
				LOG.info("Using remote gecko driver {}", geckoDriverUrl);
				driver = new RemoteWebDriver(new URL(geckoDriverUrl), options, false);
			} else {
				LOG.info("Using LOCAL Gecko Driver");
				driver = new FirefoxDriver(geService, options);
			}
		}

		driver.manage().deleteAllCookies();

		//Maximize unless a window dimension was given
		if (dimPage == null) {
			driver.manage().window().maximize();
		}
	}

	@Override
	protected void createDriver() throws Exception {
		initializeDriver();
	}

	@Override
	public void startService() {
		String geckoDriverUrl = Configuration.get("gecko.driver.url", null);
		// A remote URL without auto mode needs no local service, so none is built; in auto mode a
		// service is built even when a URL is set.
		if (geckoDriverUrl != null && !autoDriverDownload) {
			LOG.info("Using remote gecko driver {}", geckoDriverUrl);
			return;
		}

		Path driverPath = getDriverPath();

		System.setProperty("webdriver.gecko.driver", driverPath.toString());

		// The service is built once and then reused, and later calls only refresh the system
		// property; it listens on any free port.
		if (null == geService) {
			geService = new GeckoDriverService.Builder()
					.usingDriverExecutable(driverPath.toFile())
					.usingAnyFreePort()
					.build();
			geService.sendOutputTo(new NullOutputStream());
		}
	}

	@Override
	public void stopService() {
		quitDriver();
		if (null != geService && geService.isRunning()) {
			geService.stop();
		}
	}

}
