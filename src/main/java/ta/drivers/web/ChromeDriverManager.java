/*
 * Configures Chrome through ChromeOptions and opens a driver on one of several targets, tried in
 * this order: a driver downloaded by WebDriverManager when auto.driver.manager is true; the E34
 * hub when E34 is "enabled"; remoteChromeDriverHub when AUTOMIX_REMOTE is "true";
 * chrome.driver.url; and otherwise a local ChromeDriver. The local target uses the chromedriver
 * service that startService builds and keeps in chService, so startService must run before
 * createDriver in that case. stopService closes and quits the driver, then stops the service if it
 * is running.
 */
package ta.drivers.web;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.github.bonigarcia.wdm.WebDriverManager;

import java.io.File;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.openqa.selenium.Proxy;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ta.drivers.DriverManager;
import ta.entities.AutomixArgs;
import ta.utilities.Configuration;

public class ChromeDriverManager extends DriverManager {
	private static final Logger LOG = LoggerFactory.getLogger(ChromeDriverManager.class);
	private ChromeDriverService chService;
	/**
	 * Read once when the manager is built; startService and initializeDriver both branch on this
	 * same value.
	 */
	private boolean autoDriverDownload = Boolean.parseBoolean(Configuration.get("auto.driver.manager", "false"));

	public void initializeDriver() throws Exception {
		LOG.debug("Creating Chrome driver...");
		ChromeOptions options = new ChromeOptions();
		options.addArguments("disable-infobars");
		options.addArguments("--lang=en");
		options.addArguments("--disable-dev-shm-usage");
		options.addArguments("--start-maximized");
		// Allow pop-ups
		options.addArguments("--disable-popup-blocking");
		// Allows mixed content
		options.addArguments("--allow-running-insecure-content");

		String proxy = Configuration.get("browser.proxy", null);
		// If proxy configuration is set, add to driver instantiation
		if (proxy != null) {
			// One proxy address serves both HTTP and SSL traffic, with autodetection turned off.
			options.setProxy(new org.openqa.selenium.Proxy().setAutodetect(false).setHttpProxy(proxy).setSslProxy(proxy));
		}

		String userdata = Configuration.get("chrome.userDataDir", null);
		if (userdata != null) {
			// A {user.home} placeholder is expanded: with user.home set to /home/tester,
			// {user.home}/profile becomes /home/tester/profile.
			userdata = userdata.replace("{user.home}", System.getProperty("user.home"));
			options.addArguments("--user-data-dir=" + userdata);
		}

		// Read extra arguments to be added
		String additionalArgsString = Configuration.get("chrome.additionalArguments", null);

		if (additionalArgsString != null) {

			LOG.debug("Using following additional arguments: {}", additionalArgsString);

			// The value must be a JSON array of strings, such as ["--headless","--incognito"].
			// Each element becomes a separate Chrome argument.
			List<String> args = new Gson().fromJson(additionalArgsString, new TypeToken<List<String>>(){}.getType());

			// Add all arguments to driver
			args.forEach(options::addArguments);

		}
		String dimPage = AutomixArgs.getDynamicParams().get("dim");
		if (dimPage != null) {
			LOG.info("Using following dim: {}", dimPage);
			// The dim value must contain an x in either case. For example, 1280X720 is lowercased
			// and split into window-size=1280,720.
			options.addArguments("window-size=" + dimPage.toLowerCase().split("x")[0]+","+dimPage.toLowerCase().split("x")[1]);
		}

		String binaryLocation = Configuration.get("chrome.binary.location", null);

		if (binaryLocation != null) {
			LOG.debug("Using Chrome binary location {}", binaryLocation);
			options.setBinary(binaryLocation);
		}

		Map<String, Object> prefs = new HashMap<>();
		// Disable notifications
		prefs.put("profile.default_content_setting_values.notifications", 2);
		// Disable save password popup
		prefs.put("credentials_enable_service", false);
		prefs.put("profile.password_manager_enabled", false);

		options.setExperimentalOption("prefs", prefs);
		// Dropping the enable-automation switch and the automation extension keeps Chrome from
		// showing its automated-software banner.
		options.setExperimentalOption("excludeSwitches", Collections.singletonList("enable-automation"));
		options.setExperimentalOption("useAutomationExtension", false);

		options.setCapability("acceptInsecureCerts", true);

		String e34Env = System.getenv("E34");
		String remoteEnable = System.getenv("AUTOMIX_REMOTE");
		String chromeDriverUrl = Configuration.get("chrome.driver.url", null);

		if (autoDriverDownload) {
			LOG.info("Using AUTOMATIC Driver Manager");
			// WebDriverManager resolves a driver from the Chrome for Testing repository for
			// chrome.browser.version (default STABLE). create() then starts the browser with these
			// options without using chService.
			driver = WebDriverManager.chromedriver().driverRepositoryUrl(new URL("https://googlechromelabs.github.io/chrome-for-testing/"))
					.browserVersion(Configuration.get("chrome.browser.version", "STABLE")).capabilities(options).create();
		} else {
			if (e34Env != null && e34Env.equalsIgnoreCase("enabled")) {
				LOG.info("E34 is enabled, considering this as an execution with Selenium Box as target");
				initE34RemoteWebDriver(options);
			} else if(remoteEnable != null && remoteEnable.equalsIgnoreCase("true")){
				String remoteHub = Configuration.get("remoteChromeDriverHub");
				LOG.info("RemoteWebDriver is enabled, considering this as an execution with remote hub {} as target", remoteHub);
				driver = new RemoteWebDriver(new URL(remoteHub), options, false);
			} else if (chromeDriverUrl != null) {
				LOG.info("Using remote chrome driver {}", chromeDriverUrl);
				driver = new RemoteWebDriver(new URL(chromeDriverUrl), options, false);
			} else {
				LOG.info("Using LOCAL Driver");
				// Relies on chService having been built and started by startService.
				driver = new ChromeDriver(chService, options);
			}
		}
		// Runs for every target, so each new session starts without cookies.
		driver.manage().deleteAllCookies();

		// Avoid maximizing the window when --dim has been specified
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

		String chromeDriverUrl = Configuration.get("chrome.driver.url", null);

		// If we are using a remote URL, skip starting service
		if (chromeDriverUrl != null && !autoDriverDownload) {
			LOG.debug("chrome.driver.url URL set to {}, skipping service init", chromeDriverUrl);
			return;
		}

		String driverPathString = Configuration.get("chrome.driver.path", null);
		File webdriver;
		// The executable is chosen in this order: the auto-downloaded driver, then
		// chrome.driver.path, then a bundled copy under webdrivers. For example, it is
		// webdrivers/chromedriver_win32/chromedriver.exe when os.name contains win.
		if (autoDriverDownload){
			WebDriverManager chromedriverManager = WebDriverManager.chromedriver();
			chromedriverManager.setup();
			webdriver = new File(chromedriverManager.getDownloadedDriverPath());
		}else if (driverPathString != null) {
			webdriver = Paths.get(driverPathString).toFile();
		} else {
			boolean isWin = System.getProperty("os.name").toLowerCase().contains("win");
			File webdriverWindowsPath = Paths.get("webdrivers", "chromedriver_win32", "chromedriver.exe").toFile();
			File webdriverUnixPath = Paths.get("webdrivers", "chromedriver_linux64", "chromedriver").toFile();
			webdriver = isWin ? webdriverWindowsPath : webdriverUnixPath;
		}

		// The service is built only once per manager and then reused, and it listens on any free
		// port. A start failure is swallowed and is logged only when E34 is unset.
		if (chService == null)
			try {
				// Turning OFF the noise shown at the console when the service starts
				java.util.logging.Logger.getLogger("org.openqa.selenium").setLevel(Level.OFF);
				chService = new ChromeDriverService.Builder()
						.withSilent(true)
						.usingDriverExecutable(webdriver).usingAnyFreePort().build();
				chService.start();
			} catch (Exception e) {
				if (System.getenv("E34") == null) {
					LOG.error("Encountered problems when trying to start chromedriver and there's no E34 specified {}",
							e.getMessage());
				}

			}
	}

	@Override
	public void stopService() {
		// the session ends while its chromedriver still runs
		if (driver != null) {
			closeDriver();
			quitDriver();
		}
		// The service is stopped only if it was built and is still running, so this step is
		// skipped when startService returned early.
		if (null != chService && chService.isRunning()) {
			LOG.debug("Stopping chrome driver process");
			chService.stop();
		}
	}

	private void initE34RemoteWebDriver(ChromeOptions options) throws Exception {
		String e34Hub = Configuration.get("e34hub", null);
		String token = Configuration.get("sb.e34.token", null);
		String testName = AutomixArgs.getFeatureName();
		String liveView = Configuration.get("e34.liveView", null);

		// A missing e34hub aborts driver creation, while a missing token only logs and leaves the
		// capability out.
		if (e34Hub == null) {
			throw new Exception("E34 is enabled but there is no 'e34hub' key in configuration");
		}

		if (token == null) {
			LOG.info("SeleniumBox token with key 'sb.e34.token' is not in configuration");
		} else {
			options.setCapability("e34:token", token);
		}

		if (testName != null) {
			options.setCapability("e34:l_testName", testName);
		}

		// Enable proxy for E34
		String isE34ProxyEnabled = Configuration.get("e34.proxy.enabled", null);
		// Only the value true, in any case, enables the proxy; the http, ssl and no-proxy values
		// each come from their own keys.
		if (isE34ProxyEnabled != null && isE34ProxyEnabled.equalsIgnoreCase("true")) {
			Proxy proxy = new Proxy();

			// Specifies the kind of proxy it is
			proxy.setProxyType(Proxy.ProxyType.MANUAL);
			// Specifies the setting for http proxy
			proxy.setHttpProxy(Configuration.get("e34.http.proxy"));
			// Specifies the setting for ssl proxy
			proxy.setSslProxy(Configuration.get("e34.ssl.proxy"));
			// Used for omission of Proxy
			proxy.setNoProxy(Configuration.get("e34.noProxy"));
			// Adding the proxy settings to the options
			options.setCapability("proxy", proxy);

		}

		driver = new RemoteWebDriver(new URL(e34Hub), options, false);

		if (liveView != null) {
			// The logged address is liveView followed directly by the session id, so a liveView
			// ending in /live/ gives /live/<session id>.
			LOG.info("LIVE VIEW at URL > {}{}", liveView, ((RemoteWebDriver) driver).getSessionId().toString());
		}

	}
}
