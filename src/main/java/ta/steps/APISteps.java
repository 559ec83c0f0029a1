/*
 * Cucumber step definitions for HTTP API tests, sharing all their state through static fields.
 * Authorization and header steps fill a header map, and each request step resolves placeholders in
 * its URL and body with StepUtils.findFunctionAndReplace, sends through CommonEndpoint.request
 * with that map, and stores the response and its body text. Body steps deserialize the stored text
 * into a class from the test.entities.api package and keep it in responseObject, which the field
 * steps read by name. A scenario therefore has to make a request before checking status or body,
 * and check a body before checking fields. Nothing in this class removes header entries, so they
 * carry over between requests.
 */
package ta.steps;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import cucumber.api.java.en.And;
import cucumber.api.java.en.Given;
import cucumber.api.java.en.Then;
import cucumber.api.java.en.When;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.Assert;

import ta.annotations.Screenshot;
import ta.common.CommonEndpoint;
import ta.entities.AutomixArgs;
import ta.entities.OAuthResponse;
import ta.exceptions.FailException;
import ta.formatters.ReportFormatter;
import ta.utilities.StepUtils;

@Screenshot(disabled = true)
public class APISteps {
    /**
     * One shared Gson instance is used for all response parsing here.
     */
    static Gson gson = new Gson();
    private final static Logger LOG = LoggerFactory.getLogger(APISteps.class);
    /**
     * Last response; overwritten by each request step and read by the status and header checks.
     */
    private static Response response;
    /**
     * Body text of the last response, kept because an OkHttp body can be consumed only once.
     */
    private static String responseBodyString;
    /**
     * Object that field checks inspect; set by body checks, array checks and getResponseAs(Class).
     */
    private static Object responseObject;
    /**
     * Shared headers sent with every request made here; PractitestReporter also writes into this
     * map.
     */
    private static Map<String, String> headers = new HashMap<>();

    @Given("I set the max response time at {int} seconds")
    public static void setMaxResponseTime(int seconds) {
        CommonEndpoint.setTimeout(seconds);
    }

    @Given("Using an insecure HTTP client")
    public static void unsecureClient() {
        CommonEndpoint.setIsUnsecureClient(true);
    }

    /**
     * {word} is a single user:password token; it is encoded with the platform default charset from
     * getBytes and replaces any earlier Authorization header.
     */
    @Given("Authorize with {word}")
    public static void authorizeBasic(String userColonPassword) {
        String finalUserColonPassword = StepUtils.findFunctionAndReplace(userColonPassword);
        String auth = "Basic " + Base64.getEncoder().encodeToString(finalUserColonPassword.getBytes());
        headers.put("Authorization", auth);
    }

    @Given("Authorize with OAuth2 using")
    public static void authorizeOauth2(Map<String, String> keyValues) throws Exception {
        // The table is copied before remove, so the url entry is taken out without touching
        // Cucumber's map and is not sent as a form field.
        Map<String, String> keyValuesModifiable = new HashMap<>(keyValues);
        String url = StepUtils.findFunctionAndReplace(keyValuesModifiable.remove("url"));
        // Passes false for the show flag, so this request is never shown whatever AutomixArgs
        // says.
        makeUrlEncodedFormEntityRequest(url, keyValuesModifiable, false);
        LOG.debug("OAuth2 status code {}", response.code());
        OAuthResponse oAuthResponse = gson.fromJson(responseBodyString, OAuthResponse.class);
        // When no access_token comes back, the header map is left as it was, so a previous
        // Authorization value stays in place.
        if (oAuthResponse.access_token != null) {
            headers.put("Authorization", String.format("Bearer %s", oAuthResponse.access_token));
        } else {
            LOG.debug("Failed to generate an access token");
        }
    }

    @When("^I make a UrlEncodedFormEntity request to (.+) using")
    public static void makeUrlEncodedFormEntityRequest(String url, Map<String, String> keyValues) throws Exception {
        makeUrlEncodedFormEntityRequest(StepUtils.findFunctionAndReplace(url), keyValues, !AutomixArgs.isRequestDataHidden());
    }

    /**
     * The table is recorded as given, before substitution; each value is resolved and the form is
     * encoded as UTF-8.
     */
    public static void makeUrlEncodedFormEntityRequest(String url, Map<String, String> keyValues, boolean showData) throws Exception {
        ReportFormatter.setStepTable(keyValues);
        List<NameValuePair> urlParameters = new ArrayList<>();
        for (Map.Entry<String, String> keyValue : keyValues.entrySet()) {
            urlParameters.add(new BasicNameValuePair(keyValue.getKey(), StepUtils.findFunctionAndReplace(keyValue.getValue())));
        }

        UrlEncodedFormEntity form = new UrlEncodedFormEntity(urlParameters, StandardCharsets.UTF_8);
        // A copy, so the form Content-Type is sent only with this request and never enters the
        // shared map.
        Map<String, String> formHeaders = new HashMap<>(headers);
        formHeaders.put("Content-Type", form.getContentType().getValue());
        response = CommonEndpoint.request("POST", url, EntityUtils.toString(form), formHeaders, showData);
        responseBodyString = response.body().string();
    }

    @Given("Header \"(.+)\" set to \"(.+)\"")
    public static void addHeader(String name, String value) {
        String finalHeader = StepUtils.findFunctionAndReplace(value);
        headers.put(name, finalHeader);
    }

    @When("^I make a \"(GET|DELETE)\" request to (.+)")
    public static void call(String method, String url) throws Exception {
        String finalUrl = StepUtils.findFunctionAndReplace(url);
        // Always passes true for show, unlike callWithBody, which follows isRequestDataHidden.
        response = CommonEndpoint.request(method, finalUrl, null, headers, true);
        responseBodyString = response.body().string();
    }

    /**
     * Same as call but with a caller-chosen show flag; it has no step pattern, so only Java code
     * uses it.
     */
    public static void callNoShow(String method, String url, boolean show) throws Exception {
        String finalUrl = StepUtils.findFunctionAndReplace(url);
        response = CommonEndpoint.request(method, finalUrl, null, headers, show);
        responseBodyString = response.body().string();
    }

    @When("^I make a \"(POST|PUT|PATCH)\" request to (.+) using")
    public static void callWithBody(String method, String url, String body) throws Exception {
        String finalUrl = StepUtils.findFunctionAndReplace(url);
        String finalBody = StepUtils.findFunctionAndReplace(body);
        response = CommonEndpoint.request(method, finalUrl, finalBody, headers, !AutomixArgs.isRequestDataHidden());
        responseBodyString = response.body().string();
    }

    /**
     * Java-only variant of callWithBody with an explicit show flag.
     */
    public static void callWithBodyNoShow(String method, String url, String body, boolean show) throws Exception {
        String finalUrl = StepUtils.findFunctionAndReplace(url);
        String finalBody = StepUtils.findFunctionAndReplace(body);
        response = CommonEndpoint.request(method, finalUrl, finalBody, headers, show);
        responseBodyString = response.body().string();
    }

    @Then("^Status code should be (\\d+)$")
    public static void checkStatus(int requestedStatus) {
        // The failure message carries the x-teleport-trace header, printed as null when absent,
        // and the response body.
        Assert.assertEquals(response.code(), requestedStatus,
                "x-teleport-trace: " + response.headers().get("x-teleport-trace") + ";\nResponse body: " + responseBodyString);
    }

    @And("^The body should be \"(.+)\"$")
    public static void checkStringBody(String string) {
        String finalBody = StepUtils.findFunctionAndReplace(string);
        Assert.assertEquals(responseBodyString, finalBody, "Wrong response");
    }

    @And("The body should be like an array of \\{(.+)\\} taking the (\\d+)# as sample")
    public static void checkBodyArray(String className, int sampleIndex) throws ClassNotFoundException {
        // The class name is resolved inside test.entities.api; an unknown name throws
        // ClassNotFoundException.
        Class<?> finalClass = Class.forName("test.entities.api." + className);
        ArrayList<Object> objs = gson.fromJson(responseBodyString, TypeToken.getParameterized(List.class, finalClass).getType());
        for (int i = 0; i < objs.size(); i++) {
            StepUtils.checkICheckable(objs.get(i), response);
            // sampleIndex is 1-based: "taking the 2# as sample" keeps objs.get(1). With 0 or an
            // index past the end, every element is still checked but responseObject keeps its
            // earlier value.
            if (i == sampleIndex - 1) {
                responseObject = objs.get(i);
            }
        }
    }

    @And("The body should be like \\{(.+)\\}")
    public static void checkBody(String className) throws ClassNotFoundException {
        Class<?> finalClass = Class.forName("test.entities.api." + className);
        responseObject = gson.fromJson(responseBodyString, finalClass);
        StepUtils.checkICheckable(responseObject, response);
    }

    @And("^The field \"(.+)\" should be set to \"(.+)\"$")
    public static void checkValue(String varName, String value) throws Exception {
        String finalValue = StepUtils.findFunctionAndReplace(value);
        // The field must hold a String; any other type throws ClassCastException before the
        // assertions run.
        String foundValue = (String) StepUtils.getVariable(responseObject, varName);
        Assert.assertNotNull(foundValue, varName + " not found\n" + responseBodyString);
        Assert.assertEquals(foundValue, finalValue, "Bad field value\n" + responseBodyString);
    }

    @And("^The field \"(.+)\" should be set to (\\d+)$")
    public static void checkValueInteger(String varName, int value) throws Exception {
        Integer foundValue = (Integer) StepUtils.getVariable(responseObject, varName);
        // A Java assert only runs with -ea; without it a missing field fails with
        // NullPointerException on intValue.
        assert foundValue != null;
        Assert.assertEquals(foundValue.intValue(), value, "Bad field int value");
    }

    @And("^The field \"(.+)\" should be set to (true|false)$")
    public static void checkValueBoolean(String varName, String value) throws Exception {
        boolean boolValue = Boolean.parseBoolean(value);
        Boolean foundValue = (Boolean) StepUtils.getVariable(responseObject, varName);
        assert foundValue != null;
        Assert.assertEquals(foundValue.booleanValue(), boolValue, "Bad boolean value");

    }

    @And("^The field \"(.+)\" should be null$")
    public static void checkNullField(String varName) throws Exception {
        Object objValue = StepUtils.getVariable(responseObject, varName);
        Assert.assertNull(objValue, "Not null value");
    }

    @And("^The field \"(.+)\" should be not null$")
    public static void checkNotNullField(String varName) throws Exception {
        Object objValue = StepUtils.getVariable(responseObject, varName);
        Assert.assertNotNull(objValue, responseBodyString + "\n" + varName);
    }

    @And("^Any of \"(.+)\" matches \"(.+)\"$")
    public static void forEachMatch(String listVarName, String json) throws Exception {
        // The expected JSON must be an object of primitive values; an element matches only when
        // all of its keys equal the element's fields.
        String parsedJson = StepUtils.findFunctionAndReplace(json);
        boolean found = false;
        List<Object> actualList = (List<Object>) StepUtils.getVariable(responseObject, listVarName);
        JsonObject jObj = JsonParser.parseString(parsedJson).getAsJsonObject();

        for (Object obj : actualList) {
            // Only fields declared on the element's own class with @SerializedName can be matched,
            // keyed by their JSON name; duplicate names make toMap throw IllegalStateException.
            Map<String, Field> fields = Arrays.stream(obj.getClass().getDeclaredFields()).filter(f -> f.isAnnotationPresent(SerializedName.class))
                    .collect(Collectors.toMap(f -> f.getAnnotation(SerializedName.class).value(), f -> f));

            for (Map.Entry<String, JsonElement> matchElements : jObj.entrySet()) {
                JsonElement actualElement = matchElements.getValue();
                String actualName = matchElements.getKey();
                if (actualElement.isJsonObject() || actualElement.isJsonArray()) {
                    throw new FailException("Only json primitives can be used to match");
                }
                if (!fields.containsKey(actualName)) {
                    throw new FailException("Can't find field " + actualName + " in object of type " + obj.getClass().getSimpleName());
                }
                Field currentField = fields.get(actualName);
                currentField.setAccessible(true);
                Object currentValue = currentField.get(obj);
                currentField.setAccessible(false); //restoring the field to inaccessible (safety)
                JsonPrimitive primitive = actualElement.getAsJsonPrimitive();
                Object finalValue = StepUtils.getAsAuto(primitive);
                // A whole number parsed as Integer is widened when the field holds a Double, so
                // {"id": 3} matches a field holding 3.0.
                if (finalValue instanceof Integer && currentValue instanceof Double) {
                    finalValue = ((Integer) finalValue).doubleValue();
                }
                // The first differing key rejects the element and moves to the next; a null field
                // value never matches. An empty JSON object or empty list leaves found false, so
                // the assertion fails.
                if (!finalValue.equals(currentValue)) {
                    found = false;
                    break;
                } else {
                    found = true;
                }
            }
            if (found) break;
        }
        Assert.assertTrue(found, "No match found for " + parsedJson + " into " + new Gson().toJson(actualList));
    }

    @When("^\"(.+)\" header should contain \"(.+)\"$")
    public static void checkHeaderContains(String header, String value) {
        List<String> headerValues = response.headers().toMultimap().getOrDefault(header, null);
        // The value list is compared as its toString form, e.g. "[a, b]", so the contains check
        // runs over the brackets and separators as well as the values.
        String actualValue = headerValues == null ? null : headerValues.toString();
        Assert.assertNotNull(actualValue, "The header '" + header + "' is not present");
        Assert.assertTrue(actualValue.contains(value), "Expected header '" + header + "' value '" + actualValue + "' to contain '" + value + "', but it does not");
    }

    /**
     * An empty string clears the content type; getByMimeType returns null for unknown types, and
     * requireNonNull turns that into the FailException below.
     */
    @When("I set the ContentType based on mimeType {string}")
    public void setContentTypeTo(String mimeType) {
        if (mimeType.equals("")) {
            CommonEndpoint.setContentType(null);
        } else {
            try {
                CommonEndpoint.setContentType(Objects.requireNonNull(ContentType.getByMimeType(mimeType)));
            } catch (NullPointerException npe) {
                LOG.error("Not a valid mimeType {}", mimeType);
                throw new FailException("You passed an invalid mimeType");
            }
        }
    }

    public static Response getResponse() {
        return response;
    }

    public static Object getResponseObject() {
        return responseObject;
    }

    public static Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * True once any Authorization header is set, whether by basic auth, OAuth2 or the plain header
     * step.
     */
    public static boolean isAuthenticated() {
        return headers.containsKey("Authorization");
    }

    /**
     * Parses the stored body without touching responseObject.
     */
    public static <T> T getResponseAs(Type type) throws IOException {
        return gson.fromJson(responseBodyString, type);
    }

    /**
     * Also stores a parsed copy in responseObject so field steps can follow; the returned object
     * is a separate second parse.
     */
    public static <T> T getResponseAs(Class<T> tClass) throws Exception {
        responseObject = gson.fromJson(responseBodyString, tClass);
        return gson.fromJson(responseBodyString, tClass);
    }

    /**
     * Java variant of the body check taking the class itself rather than its name.
     */
    public static void checkBody(Class<?> tClass) throws IOException {
        responseObject = gson.fromJson(responseBodyString, tClass);
        StepUtils.checkICheckable(responseObject, response);
    }

    /**
     * Java variant of the array check; sampleIndex is 1-based as in the step version.
     */
    public static void checkBodyArray(Class<?> tClass, int sampleIndex) throws ClassNotFoundException {
        ArrayList<Object> objs = gson.fromJson(responseBodyString, TypeToken.getParameterized(List.class, tClass).getType());
        for (int i = 0; i < objs.size(); i++) {
            StepUtils.checkICheckable(objs.get(i), response);
            if (i == sampleIndex - 1) {
                responseObject = objs.get(i);
            }
        }
    }
}
