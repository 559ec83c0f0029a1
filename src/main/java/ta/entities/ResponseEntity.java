/*
 * Holds the body, status code and headers of an API response and turns the body into typed objects
 * on request. Each getAs call builds a new Gson with AnnotatedDeserializer registered for the
 * requested class or type, then parses the stored body with it. No parsed result is cached, so
 * repeated calls parse the body again.
 */
package ta.entities;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.util.Map;

import ta.entities.adapters.AnnotatedDeserializer;

/**
 * Unwraps API service response
 */
@SuppressWarnings("unused")
public class ResponseEntity {

    public static final Gson GSON = new Gson();

    private String response = null;
    private Map<String, String> headers;
    /**
     * The constructor always replaces this -1 with the value passed in.
     */
    private int statusCode = -1;

    public ResponseEntity(String response, int statusCode, Map<String, String> headers) {
        this.response = response;
        this.statusCode = statusCode;
        this.headers = headers;
    }

    /**
     * The adapter is registered only for the requested class. Other types nested inside it fall
     * back to Gson's default handling.
     */
    private static <T> T deserialize(String string, Class<T> clazz) {
        return new GsonBuilder()
                .registerTypeAdapter(clazz, new AnnotatedDeserializer<>())
                .create()
                .fromJson(string, clazz);
    }

    /**
     * Used for generic targets such as a List of some element type, where a Class cannot carry the
     * type arguments.
     */
    private static <T> T deserialize(String string, Type type) {
        return new GsonBuilder()
                .registerTypeAdapter(type, new AnnotatedDeserializer<>())
                .create()
                .fromJson(string, type);
    }

    /**
     * A null body makes Gson return null rather than throw.
     */
    public <T> T getAs(Class<T> mapType) {
        return deserialize(response, mapType);
    }

    public <T> T getAs(Type type) {
        return deserialize(response, type);
    }

    public String asString() {
        return response;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponse() {
        return response;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
