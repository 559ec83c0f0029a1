/*
 * Checks in the test JVM that PageElement.getBy picks the platform selector matching the driver
 * name most recently parsed into AutomixArgs.
 */
package ta;

import static org.testng.Assert.assertEquals;

import com.beust.jcommander.JCommander;

import org.openqa.selenium.By;
import org.testng.annotations.Test;

import ta.entities.AutomixArgs;
import ta.entities.elements.CustomBy;
import ta.entities.elements.PageElement;

/**
 * The selector that a page element uses for the driver of the run
 */
public class PageObjectRulesTest {

    /**
     * Clears the shared parameters first so the previous driver does not leak into the next check.
     * The driver name is parsed as the only argument.
     */
    private static void startWith(String driverName) {
        AutomixArgs.getParameters().clear();
        JCommander.newBuilder().addObject(new AutomixArgs()).build().parse(driverName);
    }

    @Test
    public void platformSelectorWinsForItsDriverAndItsPrefixedDrivers() {
        PageElement element = new PageElement("element", By.id("default"));
        element.setChromeBy(new CustomBy("chrome", By.id("chrome")));
        element.setAndroidBy(new CustomBy("android", By.id("android")));

        startWith("CHROME");
        assertEquals(element.getBy(), By.id("chrome"));
        startWith("BS_ANDROID");
        // BS_ANDROID uses the android selector, and FIREFOX, which has no selector of its own,
        // falls back to the default.
        assertEquals(element.getBy(), By.id("android"));
        startWith("FIREFOX");
        assertEquals(element.getBy(), By.id("default"));
    }
}
