package ta.utilities;

/**
 * Utility Class for retrieving constant values
 */
public class Constants {

    public static final int TIMEOUT = Integer.parseInt(Configuration.get("wait.element.timeout", "30"));

    public static final String VERSION = "";
}
