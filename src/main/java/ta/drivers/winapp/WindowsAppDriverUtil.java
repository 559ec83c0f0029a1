package ta.drivers.winapp;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

import ta.common.CommonPage;
import ta.drivers.DriverManagerFactory;
import ta.drivers.DriverType;

public class WindowsAppDriverUtil {

	/**
	 * Use this method to switch to desktop session during test.
	 * The desktop session gives access to the elements of all windows.
	 *
	 * @throws Exception if the desktop session cannot be created
	 */
	public static void createDesktopSession() throws Exception {
		if (CommonPage.getDriverType().equals(DriverType.WINAPP)) {
			//Open a desktop session to make sure Driver has access to main window and its elements
			CommonPage.overrideDriver(DriverType.WINAPP, ((WindowsAppDriverManager)DriverManagerFactory.getManager(DriverType.WINAPP)).
					createDesktopSession(), CommonPage.getDriverAlias());
		}
	}

	/**
	 * Attach your test to top windows that starts with the text
	 *
	 * @param window Starts WIth title
	 * @throws Exception if a session cannot be created
	 */
	public static void attachToTopLevelWindows(String window) throws Exception {
		if (CommonPage.getDriverType().equals(DriverType.WINAPP)) {
			String hex = "";
			//Open a desktop session to make sure Driver has access to main window and its elements
			CommonPage.overrideDriver(DriverType.WINAPP, ((WindowsAppDriverManager)DriverManagerFactory.getManager(DriverType.WINAPP)).
					createDesktopSession(), CommonPage.getDriverAlias());

			for (WebElement ele : CommonPage.getDriver().findElements(By.xpath("//*[@LocalizedControlType='window']"))) {
				if (ele.getAttribute("Name").startsWith(window)) {
					hex = Integer.toHexString(Integer.parseInt(ele.getAttribute("NativeWindowHandle")));
					break;
				}
			}
			if (!hex.isEmpty()) {
				CommonPage.overrideDriver(DriverType.WINAPP, ((WindowsAppDriverManager)DriverManagerFactory.getManager(DriverType.WINAPP)).
						attachToTopWindows(hex), CommonPage.getDriverAlias());
			}
		}
	}

	public static void attachToTopLevelWindows(int nativeWindowHandle) throws Exception {
		if (CommonPage.getDriverType().equals(DriverType.WINAPP)) {
			String hex = Integer.toHexString(nativeWindowHandle);
			if (!hex.isEmpty()) {
				CommonPage.overrideDriver(DriverType.WINAPP, ((WindowsAppDriverManager)DriverManagerFactory.getManager(DriverType.WINAPP)).
						attachToTopWindows(hex), CommonPage.getDriverAlias());
			}
		}
	}

}
