/*
 * Base for driver managers that start a backing service and create a Selenium WebDriver on the
 * first request, then return the same instance on later requests. Subclasses assign the protected
 * driver field in createDriver. getDriver registers a JVM shutdown hook that calls stopService,
 * then calls startService and createDriver. closeDriver and quitDriver do nothing when no driver
 * exists, and they log a failure instead of throwing it.
 */
package ta.drivers;

import org.openqa.selenium.WebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DriverManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(DriverManager.class);
    protected WebDriver driver;

    /**
     * Starts the service
     */
    public abstract void startService();

    /**
     * Stops the service
     */
    public abstract void stopService();

    /**
     * Create the driver
     */
    protected abstract void createDriver() throws Exception;

    /**
     * Closes the driver
     */
    public void closeDriver() {
        if (driver != null) {
            try {
                LOGGER.info("Closing driver...");
                driver.close();
            } catch (Exception e) {
                LOGGER.error("Cannot close driver: {}", e.getMessage());
            }
        }
    }

    /**
     * Quits the driver
     */
    public void quitDriver() {
        if (driver != null) {
            try {
                LOGGER.info("Quitting driver...");
                driver.quit();
            } catch (Exception e) {
                // A quit error whose message contains the 'unpipe' of null text is silenced. Any
                // other message, including a null one, is logged.
                if (e.getMessage() == null || !e.getMessage().contains("'unpipe' of null")) {
                    LOGGER.error("Cannot quit driver: {}", e.getMessage());
                }
            }
        }
    }

    /**
     * Returns the created driver
     */
    public WebDriver getDriver() throws Exception {
        // Only a call made while driver is null registers the hook and creates the driver. If
        // createDriver throws, driver stays null, so the next call registers another hook.
        if (driver == null) {
            // add hook for stopping service at the end
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    LOGGER.info("Stopping driver service...");
                    stopService();
                    LOGGER.info("Closed");
                } catch (Exception e) {
                    LOGGER.warn("Driver already closed");
                }
            }));
            startService();
            createDriver();
            LOGGER.info("Shutdown hook added");
        }

        // Catches subclasses whose createDriver returns without assigning driver.
        if (driver == null) throw new RuntimeException("Driver is null");

        return driver;
    }
}
