package test.functions;

import java.nio.file.Paths;

public class Pages {

    /** @return the file URL of a page of the project's pages folder */
    public static String url(String page) {
        return Paths.get("pages", page).toAbsolutePath().toUri().toString();
    }

    public static String join(String[] parts) {
        return String.join("-", parts);
    }

    public static String name() {
        return "Ada";
    }
}
