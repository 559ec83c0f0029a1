package ta.drivers.computerVision;

import org.openqa.selenium.WebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ta.drivers.DriverManager;
import ta.entities.Util;
import ta.extra.adb.Adb;
import ta.utilities.Configuration;

/**
 * Driver To Start android application with computer vision plus adb interaction
 */
public class ComputerVisionAndroidDriverManager extends DriverManager {
    private static final Logger LOG = LoggerFactory.getLogger(ComputerVisionAndroidDriverManager.class);
    private boolean started;

    @Override
    public void startService() {
        // nothing to start
    }

    @Override
    public void stopService() {
        // kill app in stop
        String udid = Util.getDeviceUdid();
        String appPackage = Configuration.get("app.package");
        Adb.closeApplication(udid, appPackage);
    }

    @Override
    protected void createDriver() {
        // launch application
        String udid = Util.getDeviceUdid();
        String appActivity = Configuration.get("app.activity");
        String appPackage = Configuration.get("app.package");
        Adb.openApplication(udid, appPackage, appActivity);
        LOG.info("Starting CV Android driver...");
    }

    /**
     * There is no WebDriver in computer vision: the first call opens the app, which is closed at the end
     */
    @Override
    public WebDriver getDriver() {
        if (!started) {
            started = true;
            Runtime.getRuntime().addShutdownHook(new Thread(this::stopService));
            startService();
            createDriver();
        }
        return null;
    }
}
