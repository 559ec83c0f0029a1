/*
 * Pairs a Selenium By locator with a string, both set at construction and only read afterward.
 */
package ta.entities.elements;

import org.openqa.selenium.By;

public class CustomBy
{
	private String byString;
	private By by;

	public CustomBy(String byString, By by) {
		this.byString = byString;
		this.by = by;
	}

	public String getByString() {
		return byString;
	}

	public By getBy() {
		return by;
	}

}
