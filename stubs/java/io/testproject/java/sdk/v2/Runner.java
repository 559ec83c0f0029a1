/*
 * STAND-IN for TestProject's legacy Java SDK runner (io.testproject.java.sdk.v2.Runner),
 * which no package registry serves. It is not the real SDK: it only opens an Appium
 * session on the TestProject agent whose URL the TP_AGENT_URL environment variable
 * names (default http://localhost:8585), as the Automix TestProject driver managers need.
 */
package io.testproject.java.sdk.v2;

import io.appium.java_client.AppiumDriver;
import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.ios.IOSDriver;

import java.io.Closeable;
import java.io.IOException;
import java.net.URL;

import org.openqa.selenium.MutableCapabilities;

public class Runner implements Closeable {

    private final AppiumDriver driver;

    private Runner(AppiumDriver driver) {
        this.driver = driver;
    }

    private static MutableCapabilities capabilities(String devToken, String platform, String udid) {
        MutableCapabilities caps = new MutableCapabilities();
        caps.setCapability("platformName", platform);
        caps.setCapability("appium:udid", udid);
        caps.setCapability("testproject:devToken", devToken);
        return caps;
    }

    private static URL agentUrl() throws IOException {
        String url = System.getenv("TP_AGENT_URL");
        return new URL(url == null || url.isEmpty() ? "http://localhost:8585" : url);
    }

    public static Runner createAndroid(String devToken, String udid, String appPackage, String appActivity)
            throws IOException {
        MutableCapabilities caps = capabilities(devToken, "Android", udid);
        caps.setCapability("appium:appPackage", appPackage);
        caps.setCapability("appium:appActivity", appActivity);
        return new Runner(new AndroidDriver(agentUrl(), caps));
    }

    public static Runner createIOS(String devToken, String udid, String deviceName, String bundleId)
            throws IOException {
        MutableCapabilities caps = capabilities(devToken, "iOS", udid);
        caps.setCapability("appium:deviceName", deviceName);
        caps.setCapability("appium:bundleId", bundleId);
        return new Runner(new IOSDriver(agentUrl(), caps));
    }

    public AppiumDriver getDriver() {
        return driver;
    }

    @Override
    public void close() throws IOException {
        driver.quit();
    }
}
