/*
 * Fetches PNG renderings of Figma nodes in two steps. getImageLink asks the images endpoint for a
 * render link, sending the X-Figma-Token header, and getImage then downloads the bytes from that
 * link without the token. Both go through get, which turns any unsuccessful answer into an
 * IOException.
 */
package ta.entities.visual;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ta.utilities.Configuration;

/**
 * Client of Figma's images REST API, whose base URL is the setting figma.api.url
 */
public class Figma {

    private static final Logger LOG = LoggerFactory.getLogger(Figma.class);

    private final OkHttpClient client = new OkHttpClient();
    private final String apiKey;

    public Figma(String apiKey) {
        this.apiKey = apiKey;
    }

    private Response get(String url, boolean withToken) throws IOException {
        Request.Builder request = new Request.Builder().url(url);
        if (withToken) {
            request.header("X-Figma-Token", apiKey);
        }
        Response response = client.newCall(request.build()).execute();
        // The response is closed here because on failure it never reaches the caller's
        // try-with-resources.
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Figma answered " + response.code() + " to " + url);
        }
        return response;
    }

    /**
     * @return the link of the PNG rendering of an element of a Figma file
     */
    public String getImageLink(String pageKey, String elementId) throws IOException {
        // For example, pageKey abc and elementId 1:2 give base +
        // /v1/images/abc?format=png&ids=1:2.
        String url = Configuration.get("figma.api.url", "https://api.figma.com") + "/v1/images/" + pageKey
                + "?format=png&ids=" + elementId;
        LOG.info("Asking Figma for the image of {}", elementId);
        try (Response response = get(url, true)) {
            // The images object is keyed by node id, so the same elementId picks the link, and a
            // missing key makes getString throw JSONException.
            return new JSONObject(response.body().string()).getJSONObject("images").getString(elementId);
        }
    }

    public byte[] getImage(String link) throws IOException {
        try (Response response = get(link, false)) {
            return response.body().bytes();
        }
    }
}
