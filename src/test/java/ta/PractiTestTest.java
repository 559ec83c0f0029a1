/*
 * Starts the single-file Java program stubs/practitest/PractiTestStandIn.java on a free port; it
 * records each request it receives as one JSON line. The basic project then runs with its API URL,
 * token and project id pointing at that program. The test checks the first recorded request: the
 * path with the project id, the token, the instance id from --pt-instance, the exit code, the
 * duration format, the steps, and the report zip attached as Base64.
 */
package ta;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Base64;

import org.testng.annotations.Test;

/**
 * A finished run posted to the PractiTest stand-in of stubs/
 */
public class PractiTestTest {

    @Test
    public void finishedRunIsPostedWithStepsStatusesAndReport() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once yields a port number that was free at that
        // moment.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        AutomixRun run = new AutomixRun("basic");
        Path record = run.dir.resolve("practitest.jsonl");
        Process standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/practitest/PractiTestStandIn.java", String.valueOf(port), record.toString())
                .redirectErrorStream(true).start();
        try {
            // Blocks until the first byte of that line arrives, so the run cannot post before the
            // program listens.
            standIn.getInputStream().read(); // the stand-in prints a line once it listens
            Files.writeString(run.dir.resolve("resources/config.properties"),
                    "practitest.api.url=http://127.0.0.1:" + port + "\n", StandardOpenOption.APPEND);
            run.env.put("PT_TOKEN", "token-42");
            run.env.put("PT_PROJECT_ID", "5");
            run.run("API", "pass", "--pt-instance", "77");
            assertEquals(run.exitCode, 0, run.output);

            JsonObject request = JsonParser.parseString(Files.readAllLines(record).get(0)).getAsJsonObject();
            assertEquals(request.get("path").getAsString(), "/api/v2/projects/5/runs.json");
            assertEquals(request.get("token").getAsString(), "token-42");
            JsonObject data = request.getAsJsonObject("body").getAsJsonObject("data");
            JsonObject attributes = data.getAsJsonObject("attributes");
            assertEquals(attributes.get("instance-id").getAsInt(), 77);
            assertEquals(attributes.get("exit-code").getAsInt(), 0);
            // Two digits each for hours, minutes and seconds, as in 00:00:07.
            assertTrue(attributes.get("run-duration").getAsString().matches("\\d{2}:\\d{2}:\\d{2}"), attributes.toString());
            JsonArray steps = data.getAsJsonObject("steps").getAsJsonArray("data");
            // The four steps of the pass feature. The first keeps its quotes and parameters
            // exactly as written.
            assertEquals(steps.size(), 4);
            assertEquals(steps.get(0).getAsJsonObject().get("name").getAsString(), "I put 2 \"apple\" in the basket");
            assertEquals(steps.get(3).getAsJsonObject().get("status").getAsString(), "PASSED");
            JsonObject file = data.getAsJsonObject("files").getAsJsonArray("data").get(0).getAsJsonObject();
            assertTrue(file.get("filename").getAsString().matches("ExtentReport-\\d+\\.zip"));
            byte[] zip = Base64.getDecoder().decode(file.get("content_encoded").getAsString());
            // Comparing the decoded length with the zip on disk checks that the whole report was
            // attached.
            assertEquals(zip.length, Files.size(run.reportZip()));
        } finally {
            standIn.destroy();
        }
    }
}
