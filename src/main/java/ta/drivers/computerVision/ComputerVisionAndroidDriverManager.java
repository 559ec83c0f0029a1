package ta.drivers.computerVision;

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
}
