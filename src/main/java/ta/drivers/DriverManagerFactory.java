package ta.drivers;

import ta.drivers.desktop.DesktopDriverManager;
import ta.drivers.mobile.AndroidDriverManager;
import ta.drivers.mobile.IOSDriverManager;
import ta.drivers.web.BrowserStackDriverManager;
import ta.drivers.web.ChromeDriverManager;
import ta.drivers.web.EdgeDriverManager;
import ta.drivers.web.FirefoxDriverManager;
import ta.drivers.web.SafariDriverManager;
import ta.drivers.winapp.WindowsAppDriverManager;

/**
 * Creates a new DriverManager for each driver type that has one
 */
public class DriverManagerFactory {

    /**
     * @param type the driver type
     * @return a new manager for the type, null for API, IE and RESPONSIVE
     */
    public static DriverManager getManager(DriverType type) {
        switch (type) {
            case CHROME:
                return new ChromeDriverManager();
            case FIREFOX:
                return new FirefoxDriverManager();
            case EDGE:
                return new EdgeDriverManager();
            case SAFARI:
                return new SafariDriverManager();
            case ANDROID:
                return new AndroidDriverManager();
            case IOS:
                return new IOSDriverManager();
            case DESKTOP:
                return new DesktopDriverManager();
            case WINAPP:
                return new WindowsAppDriverManager();
            case BS_WEB:
            case BS_ANDROID:
            case BS_IOS:
                return new BrowserStackDriverManager();
            default:
                return null;
        }
    }
}
