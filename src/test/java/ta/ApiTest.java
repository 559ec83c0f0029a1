/*
 * Runs the whole program in API mode against local MockWebServer instances and judges it from
 * outside: exit code, console output, the requests the servers received and entries of the run's
 * report. Each test starts its servers, passes their ports to the run through the environment
 * variables API_PORT and API_TLS_PORT, runs one set of scenarios and closes the servers through
 * try-with-resources. The shared fruitApi dispatcher answers fixed JSON per path and records every
 * request in received, which request() then searches by method and path.
 */
package ta;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNotEquals;
import static org.testng.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.testng.annotations.Test;

/**
 * API steps with driver API against local HTTP servers, through the real start
 */
public class ApiTest {

    /**
     * A copy-on-write list, because the servers' dispatcher threads add to it while the test
     * thread reads it.
     */
    private final List<RecordedRequest> received = new CopyOnWriteArrayList<>();

    /** Answers as a small fruit API, and records each request */
    private final Dispatcher fruitApi = new Dispatcher() {
        @Override
        public MockResponse dispatch(RecordedRequest request) {
            // Recording comes before the path switch, so requests to unknown paths are recorded
            // too, even though they get a 404.
            received.add(request);
            String path = request.getRequestUrl().encodedPath();
            MockResponse json = new MockResponse().setHeader("Content-Type", "application/json");
            switch (path) {
                case "/fruit":
                    return json.setHeader("X-Served-By", "mock-server").setBody("{\"name\":\"apple\",\"count\":3,\"ripe\":true,"
                            + "\"notes\":null,\"origin\":{\"country\":\"NO\",\"cities\":[\"Oslo\",\"Bergen\"]}}");
                case "/fruits":
                    return json.setBody("[{\"name\":\"apple\",\"count\":3},{\"name\":\"pear\",\"count\":1}]");
                case "/basket":
                    return json.setBody("{\"fruits\":[{\"name\":\"apple\",\"count\":3},{\"name\":\"pear\",\"count\":1}]}");
                case "/rotten":
                    return json.setBody("{\"name\":\"rotten\",\"count\":-1}");
                case "/echo":
                    // Echoes the method and body as plain text, so a scenario can compare exactly
                    // what it sent; an empty body gives, for example, "DELETE ".
                    return new MockResponse().setBody(request.getMethod() + " " + request.getBody().readUtf8());
                case "/token":
                    return json.setBody("{\"access_token\":\"tok-1\",\"token_type\":\"bearer\"}");
                case "/secure":
                    // Only the exact header "Bearer tok-1", the token that /token hands out, gets
                    // 200; any other value or no header gets 401.
                    return new MockResponse().setResponseCode("Bearer tok-1".equals(request.getHeader("Authorization")) ? 200 : 401);
                case "/slow":
                    // The body arrives three seconds after the headers, so any response time limit
                    // below that makes the request time out.
                    return new MockResponse().setBody("late").setBodyDelay(3, TimeUnit.SECONDS);
                default:
                    return new MockResponse().setResponseCode(404);
            }
        }
    };

    private static MockWebServer start(Dispatcher dispatcher) throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(dispatcher);
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        return server;
    }

    private RecordedRequest request(String method, String path) {
        // Returns the first match, so when a path is called more than once with the same method,
        // only the earliest request is checked.
        return received.stream().filter(r -> r.getMethod().equals(method) && r.getPath().equals(path)).findFirst()
                .orElseThrow(() -> new AssertionError("No " + method + " " + path));
    }

    @Test
    public void requestsAuthAndChecksPassAgainstTheServer() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        try (MockWebServer server = start(fruitApi); MockWebServer tls = new MockWebServer()) {
            // The second argument false makes the server answer HTTPS directly instead of through
            // a proxy tunnel.
            tls.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
            tls.setDispatcher(fruitApi);
            tls.start();
            AutomixRun run = new AutomixRun("api");
            run.env.put("API_PORT", String.valueOf(server.getPort()));
            run.env.put("API_TLS_PORT", String.valueOf(tls.getPort()));
            run.run("API", "requests");
            // The run's output is the assertion message, so a failure shows the program's log.
            assertEquals(run.exitCode, 0, run.output);

            RecordedRequest get = request("GET", "/fruit");
            assertEquals(get.getHeader("X-Fruit"), "fruit-token");
            assertEquals(get.getHeader("Authorization"), "Basic YWRhOmxvdmVsYWNl");
            assertEquals(request("POST", "/token").getBody().readUtf8(), "grant_type=client_credentials");
            assertTrue(request("PUT", "/echo").getHeader("Content-Type").startsWith("application/json"));
            assertEquals(received.stream().filter(r -> r.getPath().equals("/echo") && r.getMethod().equals("POST")
                    && r.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded")).count(), 1);
            // The quotes are escaped because this JSON is held as a string value inside
            // extent.json.
            assertTrue(run.reportEntry("extent.json").contains("{\\\"name\\\": \\\"fruit-token\\\"}"));
        }
    }

    @Test
    public void slowerAnswerThanTheMaxResponseTimeFails() throws Exception {
        try (MockWebServer server = start(fruitApi)) {
            AutomixRun run = new AutomixRun("api");
            run.env.put("API_PORT", String.valueOf(server.getPort()));
            run.run("API", "slow");
            assertNotEquals(run.exitCode, 0);
            // The failure must be the client's timeout, not some other error.
            assertTrue(run.output.contains("java.io.InterruptedIOException: timeout"), run.output);
        }
    }

    @Test
    public void wrongStatusBodyFieldObjectAndCertificateFailWithTheStepMessage() throws Exception {
        try (MockWebServer server = start(fruitApi); MockWebServer tls = new MockWebServer()) {
            // This certificate has no subject alternative name and is not given to the client, so
            // the HTTPS call fails certificate path building, as checked below.
            tls.useHttps(new HandshakeCertificates.Builder().heldCertificate(new HeldCertificate.Builder().build())
                    .build().sslSocketFactory(), false);
            tls.start();
            AutomixRun run = new AutomixRun("api");
            run.env.put("API_PORT", String.valueOf(server.getPort()));
            run.env.put("API_TLS_PORT", String.valueOf(tls.getPort()));
            run.run("API", "wrong");
            assertNotEquals(run.exitCode, 0);
            String report = run.reportEntry("extent.json");
            assertTrue(report.contains("expected [404] but found [200]"), report);
            assertTrue(report.contains("Wrong response expected [nothing] but found [DELETE ]"));
            assertTrue(report.contains("Bad field value"));
            assertTrue(report.contains("count must not be negative"));
            assertTrue(report.contains("You passed an invalid mimeType"));
            assertTrue(report.contains("GET request to https://127.0.0.1:" + tls.getPort()
                    + "/echo failed: (certificate_unknown) PKIX path building failed"), report);
            // Each of the six messages above comes from a failed step, so the report must count
            // exactly six failures.
            assertTrue(run.reportEntry("report.json").contains("\"totalfailedcount\":6"));
        }
    }

    @Test
    public void proxyOnlyForOtherHostsWithAuthenticationAndHiddenRequestData() throws Exception {
        List<String> proxyAuthorizations = new CopyOnWriteArrayList<>();
        try (MockWebServer proxy = start(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // A 407 with a Basic challenge makes the client retry with credentials; only the
                // retried request, which carries them, is recorded.
                if (request.getHeader("Proxy-Authorization") == null) {
                    return new MockResponse().setResponseCode(407).setHeader("Proxy-Authenticate", "Basic realm=\"proxy\"");
                }
                proxyAuthorizations.add(request.getRequestLine() + " " + request.getHeader("Proxy-Authorization"));
                return new MockResponse().setBody("proxied");
            }
        })) {
            AutomixRun run = new AutomixRun("api");
            run.appendConfig("http.proxyHost=127.0.0.1\nhttp.proxyPort=" + proxy.getPort() + "\nhttp.noProxy=127.0.0.1"
                    + "\nhttp.proxyUser=mira\nhttp.proxyPassword=s3cret");
            run.run("API", "proxied", "--use-proxy", "--auth-proxy", "--hide-request-data");
            assertEquals(run.exitCode, 0, run.output);
            assertEquals(proxyAuthorizations, List.of("POST http://automix.test/echo HTTP/1.1 Basic bWlyYTpzM2NyZXQ="));
            // With --hide-request-data, the body the scenario sent must not appear in the report.
            assertFalse(run.reportEntry("extent.json").contains("secret-body"));
        }
    }
}
