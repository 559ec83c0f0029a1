/*
 * Creates drivers that run on the BrowserStack hub, chosen by the driver name in AutomixArgs:
 * Android or iOS Appium drivers, or a plain RemoteWebDriver for web. For names with the BS prefix,
 * injectJavaAgent attaches to the running JVM and loads the browserstack-java-sdk agent, looking
 * for its jar on the class path first. The Appium drivers come from getPatchedDriver, which swaps
 * in an AppiumCommandExecutor with a W3C command codec through reflection. startService does
 * nothing.
 */
package ta.drivers.web;

import com.sun.tools.attach.AgentInitializationException;
import com.sun.tools.attach.AgentLoadException;
import com.sun.tools.attach.AttachNotSupportedException;
import com.sun.tools.attach.VirtualMachine;

import io.appium.java_client.AppiumDriver;
import io.appium.java_client.ErrorCodesMobile;
import io.appium.java_client.MobileCommand;
import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.ios.IOSDriver;
import io.appium.java_client.remote.AppiumCommandExecutor;
import io.appium.java_client.remote.AppiumW3CHttpCommandCodec;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;

import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.remote.CommandExecutor;
import org.openqa.selenium.remote.ErrorHandler;
import org.openqa.selenium.remote.HttpCommandExecutor;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.ResponseCodec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ta.annotations.events.BeforeMain;
import ta.common.CommonPage;
import ta.drivers.DriverManager;
import ta.entities.AutomixArgs;
import ta.utilities.Configuration;

/**
 * BrowserStackDriverManager.
 */
public class BrowserStackDriverManager extends DriverManager {
	private static final Logger LOG = LoggerFactory.getLogger(BrowserStackDriverManager.class);

	/**
	 * Try to get path for java agent from classpath.
	 *
	 * @return path for java agent, null if not found.
	 */
	private static String getJarFromClassPath() {
		// Takes the first class path entry whose text contains browserstack-java-sdk, so
		// lib/browserstack-java-sdk.jar would match. Returns null when no entry does.
		return Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
				.filter(s -> s.contains("browserstack-java-sdk")).findFirst().orElse(null);
	}

	/**
	 * Get java agent jar's path.
	 *
	 * @return browserstack-java-sdk.jar's path
	 */
	private static String getJarPath() {
		String jarFile = getJarFromClassPath();

		if (jarFile != null) {
			LOG.info("Found browserstack-java-sdk in classpath");
			return jarFile;
		} else {
			// Return default path
			return "browserstack-java-sdk.jar";
		}
	}

	/**
	 * Inject Java Agent to enable BrowserStack Driver.
	 */
	@BeforeMain
	public static void injectJavaAgent() {
		// Only the part before the first underscore is compared, case-insensitively, so
		// BS_ANDROID, bs_ios and BS_WEB all qualify. Any other driver name skips injection.
		if ("BS".equalsIgnoreCase(AutomixArgs.getDriverName().split("_")[0])) {
			LOG.info("Driver is BrowserStack, injecting javaagent");
			String javaAgentJar = getJarPath();

			/* fetch Current Running VMs PID */
			String nameOfRunningVM = ManagementFactory.getRuntimeMXBean().getName();
			// The runtime bean's name is read as pid@host, and the text before '@' is used as the
			// process id to attach to.
			String pid = nameOfRunningVM.substring(0, nameOfRunningVM.indexOf('@'));

			try {
				LOG.info("Loading javaagent {}", javaAgentJar);
				/* Create an instance */
				VirtualMachine vm = VirtualMachine.attach(pid);
				/* Load agent Jar dynamically */
				vm.loadAgent(javaAgentJar, "");
				/* Gracefully detach from JVM */
				vm.detach();
				LOG.info("Loaded!");
			} catch (IOException | AgentLoadException | AgentInitializationException | AttachNotSupportedException e) {
				// Attach and load failures are logged and swallowed, so the run continues without
				// the agent.
				LOG.error("Could not load javaagent", e);
			}
		}
	}

	private static String hubUrl() {
		return Configuration.get("browserstack.hub.url", "https://hub.browserstack.com/wd/hub");
	}

	private AppiumDriver getPatchedDriver(MutableCapabilities capabilities, Class<?> clazz) throws Exception {
		AppiumCommandExecutor newExecutor;
		AppiumDriver driver;

		// Creates an appium v2 compatible command executor
		newExecutor = new AppiumCommandExecutor(MobileCommand.commandRepository,
				new URL(hubUrl()));

		// isAssignableFrom is true when clazz is the given driver class or one of its supertypes.
		// A shared supertype such as AppiumDriver therefore selects AndroidDriver, and any other
		// class throws before the reflection starts.
		if (clazz.isAssignableFrom(AndroidDriver.class)) {
			driver = new AndroidDriver(newExecutor, capabilities);
		} else if (clazz.isAssignableFrom(IOSDriver.class)) {
			driver = new IOSDriver(newExecutor, capabilities);
		} else {
			throw new RuntimeException("Unknown driver type");
		}

		Field commandCodec = HttpCommandExecutor.class.getDeclaredField("commandCodec");
		commandCodec.setAccessible(true);

		// Sets the new executor to be compatible with appium v2
		newExecutor.setCommandCodec(new AppiumW3CHttpCommandCodec());

		// Retrieve the response codec from the driver's current executor
		Field responseCodec = HttpCommandExecutor.class.getDeclaredField("responseCodec");
		responseCodec.setAccessible(true);

		// Copies the private responseCodec of the executor the driver currently reports onto
		// newExecutor, so the replacement decodes responses the same way.
		newExecutor.setResponseCodec((ResponseCodec) responseCodec.get(driver.getCommandExecutor()));

		// Set proper error handler for Appium 2
		driver.setErrorHandler(new ErrorHandler(new ErrorCodesMobile(), true));

		// Invoke the private RemoteWebDriver.setCommandExecutor through reflection
		// to point the driver to the newly created executor
		Method setCommandExecutorMethod = RemoteWebDriver.class.getDeclaredMethod("setCommandExecutor",
				CommandExecutor.class);
		setCommandExecutorMethod.setAccessible(true);
		// setCommandExecutor is private in RemoteWebDriver, so it is invoked reflectively. This
		// makes newExecutor, with its W3C command codec and copied response codec, the executor
		// the driver sends through.
		setCommandExecutorMethod.invoke(driver, newExecutor);

		System.out.println("Driver created");
		return driver;
	}

	/**
	 * Create the BrowserStack driver matching the configured driver name.
	 */
	public void initializeDriver() throws Exception {
		MutableCapabilities capabilities = new MutableCapabilities();

		/*
		 * ===================
		 * BROWSERSTACK CONFIG
		 * ===================
		 */
		HashMap<String, String> bstackOptions = new HashMap<>();
		// Every session carries this fixed source entry in bstack:options; no other BrowserStack
		// options are set here.
		bstackOptions.putIfAbsent("source", "cucumber-java:sample-master:v1.2");
		capabilities.setCapability("bstack:options", bstackOptions);

		boolean isBsAndroid = "BS_ANDROID".equalsIgnoreCase(AutomixArgs.getDriverName());
		boolean isBsIos = "BS_IOS".equalsIgnoreCase(AutomixArgs.getDriverName());

		// Driver names are matched exactly and case-insensitively. At most one can match, and any
		// other name leaves the driver field unchanged.
		if (isBsAndroid) {
			driver = getPatchedDriver(capabilities, AndroidDriver.class);
		}
		if (isBsIos) {
			driver = getPatchedDriver(capabilities, IOSDriver.class);
		}
		if ("BS_WEB".equalsIgnoreCase(AutomixArgs.getDriverName())) {
			driver = new RemoteWebDriver(new URL(hubUrl()), capabilities, false);
		}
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
		// Closing and quitting go through CommonPage.getDriver(); the driver field is only checked
		// for null.
		if (driver != null) {
			CommonPage.getDriver().close();
			CommonPage.getDriver().quit();
		}
	}

}
