package test.functions;

import java.nio.file.Paths;

public class Pages {

    /** @return the file URL of a page of the project's pages folder */
    public static String url(String page) {
        // The relative path resolves against the working directory, so runs started elsewhere
        // point at a missing pages folder.
        return Paths.get("pages", page).toAbsolutePath().toUri().toString();
    }

    public static String join(String[] parts) {
        return String.join("-", parts);
    }

    /** @return the text that the element chosen for the driver of the run shows */
    public static String browserText() {
        String driver = ta.entities.AutomixArgs.getDriverName();
        // A null driver name throws NullPointerException, because switch on a String rejects null.
        switch (driver) {
            case "CHROME":
            case "FIREFOX":
            case "ANDROID":
            case "IOS":
                // For example, CHROME gives "chrome text".
                return driver.toLowerCase() + " text";
            default:
                return "generic text";
        }
    }

    public static String name() {
        return "Ada";
    }
}
