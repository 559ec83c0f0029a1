/*
 * Subclass of CommonPage adding a static visibility check that always returns false.
 */
package ta.common;

public class CommonFragment extends CommonPage {
	public static boolean isFragmentVisible() {
		return false;
	}
}
