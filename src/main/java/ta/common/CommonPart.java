/*
 * Extends CommonFragment with a static check that always reports the part as not visible.
 */
package ta.common;

public class CommonPart extends CommonFragment {

    public static boolean isPartVisible() {
        return false;
    }

}
