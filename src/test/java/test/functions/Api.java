package test.functions;

/** URLs of the test's HTTP servers, whose ports the environment gives */
public class Api {

    public static String url(String path) {
        // If API_PORT is unset, the URL holds the text null in place of a port, and nothing fails
        // here.
        return "http://127.0.0.1:" + System.getenv("API_PORT") + path;
    }

    public static String tls(String path) {
        return "https://127.0.0.1:" + System.getenv("API_TLS_PORT") + path;
    }

    public static String token() {
        return "fruit-token";
    }
}
