/*
 * Builds a PractiTest run from the Cucumber JSON report and posts it to the PractiTest REST API.
 * uploadReportToPractiTest takes the instance id from AutomixArgs and the token and project id
 * from environment variables, parses the Cucumber file into Feature objects, and uses only the
 * steps of the first scenario of the first feature. Those steps become PTStep entries, their
 * durations are summed into an HH:MM:SS string, and their statuses set the exit code. The extent
 * report is attached as base64 when it exists, and the serialized run is sent through
 * CommonEndpoint.request, whose failures are logged rather than thrown.
 */
package ta.reporters;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import okhttp3.Response;

import org.apache.hc.client5.http.utils.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ta.common.CommonEndpoint;
import ta.entities.AutomixArgs;
import ta.entities.Util;
import ta.steps.APISteps;
import ta.utilities.Configuration;

public class PractitestReporter {
    private static Logger LOG = LoggerFactory.getLogger(PractitestReporter.class);

    /**
     * Hours come from toHours, so they are total hours and can pass 24, while minutes and seconds
     * are the remainders; e.g. 3,725,000,000,000 ns is 3725 s, giving "01:02:05". Any sub-second
     * remainder is dropped.
     */
    private static String nanosToHHMMSS(long nanos) {
        Duration duration = Duration.ofNanos(nanos);

        long hh = duration.toHours();
        long mm = duration.toMinutesPart();
        long ss = duration.toSecondsPart();

        return String.format("%02d:%02d:%02d", hh, mm, ss);
    }

    public static void uploadReportToPractiTest(String reportFolder, String extentReportFileName) throws IOException {
        // This is parsed before the environment check, so a missing or non-numeric instance id
        // throws even when the upload would be skipped anyway.
        int instanceId = Integer.parseInt(AutomixArgs.getPractiTestInstanceId());
        String ptToken = System.getenv("PT_TOKEN");
        String ptProjectID = System.getenv("PT_PROJECT_ID");

        if (ptToken == null || ptProjectID == null) {
            LOG.error("Missing PT_TOKEN or PT_PROJECT_ID env");
            return;
        }
        // PT_PROJECT_ID must be numeric, otherwise NumberFormatException escapes this method.
        int projectId = Integer.parseInt(ptProjectID);
        String cucumberPath = Util.getCucumberReportPath();

        // The anonymous subclass keeps the generic type List<Feature>, so Gson builds Feature
        // objects instead of plain maps.
        Type listType = new TypeToken<List<Feature>>() {
        }.getType();

        List<Feature> features = new Gson().fromJson(Files.readString(Paths.get(cucumberPath)), listType);
        if (features.isEmpty()) {
            LOG.warn("No features run, cannot create run on PractiTest");
            return;
        }
        // Only the first feature and its first scenario are reported; any later ones are ignored.
        List<Element> scenarios = features.get(0).getElements();
        if (scenarios.isEmpty()) {
            LOG.warn("No scenarios run, cannot create run on PractiTest");
            return;
        }
        List<Step> steps = scenarios.get(0).getSteps();
        if (steps.isEmpty()) {
            LOG.warn("No steps run, cannot create run on PractiTest");
            return;
        }
        List<PTStep> ptSteps = steps.stream().map(PTStep::fromStep).collect(Collectors.toList());
        long totalDuration = steps.stream().mapToLong(s -> s.getResult().getDuration()).sum();
        String timeInHHMMSS = nanosToHHMMSS(totalDuration);
        // 0 only when every step's status equals PASSED, ignoring case; a single failed, skipped
        // or undefined step gives 1.
        int exitCode = steps.stream().allMatch(s -> s.getResult().getStatus().equalsIgnoreCase("PASSED")) ? 0 : 1;
        String log = "Some logs...";
        PTRunAttributes ptRunAttributes = new PTRunAttributes(instanceId, exitCode, log, timeInHHMMSS);
        File extentReport = Paths.get(reportFolder, extentReportFileName).toFile();
        List<PTFile> ptFiles = new ArrayList<>();
        if (extentReport.exists()) {
            PTFile ptFile = new PTFile(extentReport.getName(), filenameToBase64(extentReport));
            ptFiles.add(ptFile);
        } else {
            LOG.warn("Could not find Automix report that should be located at {}", extentReport);
        }
        PTRun ptRun = new PTRun(ptRunAttributes, new PTSteps(ptSteps), new PTFiles(ptFiles));
        String body = new Gson().toJson(new PTRunBody(ptRun));
        LOG.debug("Sending request to PractiTest");
        String url = Configuration.get("practitest.api.url", "https://eu1-prod-api.practitest.app")
                + "/api/v2/projects/" + projectId + "/runs.json";
        Map<String, String> headers = new HashMap<>();
        headers.put("PTToken", ptToken);
        headers.put("Content-Type", "application/json");
        // This writes into the static header map of APISteps, so later API steps in the same JVM
        // also send this Content-Type.
        APISteps.getHeaders().put("Content-Type", "application/json");
        // try-with-resources closes the response; any exception from building or sending the
        // request is caught below and only logged.
        try (Response responseEntity = CommonEndpoint.request("POST", url, body, headers, false)) {
            int code = responseEntity.code();
            LOG.info("PractiTest response code: {}", code);
            if (code != 200) {
                LOG.error("PT Error: {}", responseEntity.body().string());
            }
        } catch (Exception e) {
            LOG.error("Could not create run on PractiTest", e);
        }
    }

    /**
     * Reads the whole file into an array sized by its length and base64-encodes it; returns null
     * when reading fails.
     */
    private static String filenameToBase64(File originalFile) {
        String encodedBase64 = null;
        try (FileInputStream fileInputStreamReader = new FileInputStream(originalFile)) {
            byte[] bytes = new byte[(int) originalFile.length()];
            fileInputStreamReader.read(bytes);
            encodedBase64 = new String(Base64.encodeBase64(bytes));
        } catch (IOException e) {
            LOG.error("Could not get b64 of {}", originalFile.getName(), e);
        }
        return encodedBase64;
    }
}
