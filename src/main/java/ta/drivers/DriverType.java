/*
 * Lists the supported execution targets and maps strings to them case-insensitively.
 * getManagerFromString returns a DriverManager from DriverManagerFactory for a known name and null
 * otherwise, so callers can treat unknown values as generic strings. The predicates group the
 * targets into mobile, Android, iOS and BS families.
 */
package ta.drivers;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ta.entities.AutomixArgs;

public enum DriverType {
    DESKTOP,
    ANDROID,
    CHROME,
    FIREFOX,
    IE,
    EDGE,
    SAFARI,
    IOS,
    RESPONSIVE,
    API,
    BS_WEB,
    BS_ANDROID,
    BS_IOS,
    WINAPP;

    public static DriverType getTypeFromString(String name) {
        // Returns null rather than throwing for an unknown name, so "Chrome" gives CHROME and
        // "opera" gives null.
        return Arrays.stream(DriverType.values()).filter(e -> e.name().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public static DriverManager getManagerFromString(String value) {
        Logger log = LoggerFactory.getLogger(DriverType.class);
        if (Arrays.stream(DriverType.values()).anyMatch(e -> e.name().equalsIgnoreCase(value))) {
            log.info("Using real driver '{}'", value);
            return DriverManagerFactory.getManager(DriverType.valueOf(value.toUpperCase()));
        }

        log.info("Using generic string: {}", value);
        return null;
    }

    public boolean isMobile() {
        // Android and iOS types count as mobile only for native runs. When the web flag is set,
        // all of them report false.
        return (this.equals(ANDROID) || this.equals(IOS) || this.equals(BS_ANDROID) || this.equals(BS_IOS)) && !AutomixArgs.isWeb();
    }

    public boolean isAndroid() {
        return this.equals(ANDROID) || this.equals(BS_ANDROID);
    }

    public boolean isIOS() {
        return this.equals(IOS) || this.equals(BS_IOS);
    }

    public boolean isBS() {return this.equals(BS_WEB) || this.equals (BS_IOS) || this.equals (BS_ANDROID);}
}
