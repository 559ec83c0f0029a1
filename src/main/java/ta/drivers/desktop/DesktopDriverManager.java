/*
 * Creates a Winium desktop driver from configuration and points it at the hub at
 * desktopDriver.url. DesktopOptions takes the application path, whether to attach to an app that
 * is already running, and optional launch arguments. Those options are re-keyed for W3C before the
 * driver is built. startService does nothing, and stopService closes the driver window.
 */
package ta.drivers.desktop;

import java.net.URL;
import java.util.Map;
import java.util.stream.Collectors;

import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.winium.DesktopOptions;
import org.openqa.selenium.winium.WiniumDriver;
import org.openqa.selenium.winium.WiniumOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ta.drivers.DriverManager;
import ta.utilities.Configuration;

public class DesktopDriverManager extends DriverManager {
    private static final Logger LOG = LoggerFactory.getLogger(DesktopDriverManager.class);

    @Override
    public void startService() {
    }

    @Override
    public void stopService() {
        driver.close();
    }

    @Override
    protected void createDriver() throws Exception {
        DesktopOptions option = new DesktopOptions();
        String applicationPath = Configuration.get("desktopDriver.applicationPath");
        // Anything other than a case-insensitive "true", including the "false" default for a
        // missing key, leaves attaching to a running app off.
        boolean connectToRunningApp = Boolean.valueOf(Configuration.get("desktopDriver.connectToRunningApp", "false"));
        option.setDebugConnectToRunningApp(connectToRunningApp);
        option.setApplicationPath(applicationPath);
        if (Configuration.hasKey("desktopDriver.args")){
            option.setArguments(Configuration.get("desktopDriver.args"));
        }

        String desktopDriverHub = Configuration.get("desktopDriver.url");
        LOG.info("Starting Desktop driver with desktop driver hub {}...", desktopDriverHub);
        // Selenium 4 sends W3C capabilities only, where Winium's own keys need a vendor prefix
        WiniumOptions w3cOption = () -> new MutableCapabilities(option.toCapabilities().asMap().entrySet().stream()
                .collect(Collectors.toMap(e -> "winium:" + e.getKey(), Map.Entry::getValue)));
        // Each option key k is sent as winium:k. The lambda implements WiniumOptions by returning
        // those prefixed capabilities.
        driver = new WiniumDriver(new URL(desktopDriverHub), w3cOption);
    }
}
