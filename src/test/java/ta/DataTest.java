/*
 * Runs the data project's user steps through AutomixRun, one child process per test, each against
 * a server started inside the test. The servers are an H2 TCP server for the Oracle steps,
 * GreenMail for SMTP and IMAP, an in-memory mongo-java-server, and scripts under stubs/bin for the
 * VPN client. Ports reach the child through environment variables or an appended config line. Each
 * server is stopped in finally whether the run passed or not, and assertions pass run.output as
 * their message so a failure shows the child's log.
 */
package ta;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.bson.Document;
import org.h2.tools.Server;
import org.testng.annotations.Test;

/**
 * Oracle, mail, MongoDB and VPN helpers from user steps, through the real start, against local servers and stand-ins
 */
public class DataTest {

    @Test
    public void oracleFetchesUpdatesAndInsertsThroughTheStandIn() throws Exception {
        // Port 0 lets H2 pick a free port, and -ifNotExists lets the child create its database on
        // first connect. The chosen port reaches the child through ORACLE_PORT.
        Server h2 = Server.createTcpServer("-tcpPort", "0", "-ifNotExists").start();
        try {
            AutomixRun run = new AutomixRun("data");
            run.env.put("ORACLE_PORT", String.valueOf(h2.getPort()));
            // A port that was free when chosen, handed to the project as NO_SERVER_PORT.
            run.env.put("NO_SERVER_PORT", String.valueOf(StandInDriversTest.freePort()));
            run.run("API", "oracle");
            assertEquals(run.exitCode, 0, run.output);
        } finally {
            h2.stop();
        }
    }

    @Test
    public void missingOracleDriverClassFailsTheStep() throws Exception {
        AutomixRun run = new AutomixRun("data");
        Path testClasses = Paths.get("target/test-classes").toAbsolutePath();
        Path withoutOracle = run.dir.resolve("test-classes");
        // Copies the compiled test classes except any path containing a separator followed by
        // oracle, then swaps the copy into the class path. The child therefore starts without
        // those classes, and the step is expected to fail with exit code 1 and the missing-driver
        // message.
        FileUtils.copyDirectory(testClasses.toFile(), withoutOracle.toFile(), f -> !f.getPath().contains(File.separator + "oracle"));
        run.classPath = System.getProperty("java.class.path").replace(testClasses.toString(), withoutOracle.toString());
        run.run("API", "oracle");
        assertEquals(run.exitCode, 1);
        assertTrue(run.output.contains("Missing OracleDriver class from classpath"), run.output);
    }

    @Test
    public void mailsAreSentCountedFoundRepliedAndDeleted() throws Exception {
        // Port 0 for both protocols lets GreenMail choose free ports, which are read back after
        // start.
        GreenMail greenMail = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", "smtp"),
                new ServerSetup(0, "127.0.0.1", "imap") });
        greenMail.start();
        try {
            // The account the project's mail steps log into; its login equals its address.
            greenMail.setUser("ada@automix.test", "ada@automix.test", "secret");
            AutomixRun run = new AutomixRun("data");
            run.env.put("SMTP_PORT", String.valueOf(greenMail.getSmtp().getPort()));
            run.env.put("IMAP_PORT", String.valueOf(greenMail.getImap().getPort()));
            run.run("API", "mail");
            assertEquals(run.exitCode, 0, run.output);
            String replyFrom = null;
            // Checks every message the server received and keeps the sender of the last one whose
            // subject is the reply subject.
            for (javax.mail.internet.MimeMessage m : greenMail.getReceivedMessages()) {
                if ("RE: Fruit order".equals(m.getSubject())) replyFrom = m.getFrom()[0].toString();
            }
            assertEquals(replyFrom, "Ada <ada@automix.test>");
        } finally {
            greenMail.stop();
        }
    }

    @Test
    public void mongoLocatorsAreDownloadedIntoPages() throws Exception {
        // the driver greets with 'hello' when a server API is set, which mongo-java-server knows as 'isMaster'
        MongoServer mongo = new MongoServer(new MemoryBackend() {
            @Override
            public de.bwaldvogel.mongo.bson.Document handleCommand(io.netty.channel.Channel channel, String database,
                    String command, de.bwaldvogel.mongo.bson.Document query) {
                return super.handleCommand(channel, database, command.equals("hello") ? "isMaster" : command, query);
            }
        });
        // bind starts the server on a free port, and the URI is built from the address it actually
        // bound.
        String uri = "mongodb://" + mongo.bind().getHostString() + ":" + mongo.getLocalAddress().getPort() + "/";
        try (MongoClient client = MongoClients.create(uri)) {
            // Seeds two locator documents for the automix project, each with one active selector,
            // for the mongo steps to download.
            client.getDatabase("TafDev").getCollection("locator").insertMany(List.of(
                    Document.parse("{page_title: 'HomePage', page: 'home', project: 'automix', selectors: "
                            + "[{name: 'title', xpath: \"//p[@id='generic']\", status: 'active', visible: true, enabled: true}]}"),
                    Document.parse("{page_title: 'LoginPage', page: 'login', project: 'automix', selectors: "
                            + "[{name: 'box', xpath: \"//ul[@id='fruits']\", status: 'active', visible: true, enabled: true}]}")));
            AutomixRun run = new AutomixRun("data");
            run.appendConfig("mongo.db.uri=" + uri);
            run.run("API", "mongo");
            assertEquals(run.exitCode, 0, run.output);
            // Besides a zero exit code, the child's log must contain the connection message.
            assertTrue(run.output.contains("You successfully connected to MongoDB"));
        } finally {
            mongo.shutdownNow();
        }
    }

    @Test
    public void pulseSecureOpensWithRetriesAndClosesWithoutLoggingThePassword() throws Exception {
        AutomixRun run = new AutomixRun("data");
        // Putting stubs/bin first on PATH makes the child's commands resolve to the scripts there.
        // PULSE_STAND_IN_USERS gives those scripts the accepted user and password pair.
        run.env.put("PATH", Paths.get("stubs/bin").toAbsolutePath() + ":" + System.getenv("PATH"));
        run.env.put("PULSE_STAND_IN_USERS", "ada:s3cret");
        run.run("API", "vpn");
        assertEquals(run.exitCode, 0, run.output);
        // The script logs one line per call. Exactly four calls are expected, with the open
        // command first and the stop command last.
        List<String> calls = Files.readAllLines(run.dir.resolve("cmd-stand-in.log"));
        assertEquals(calls.size(), 4, calls.toString());
        // the client's path is one argument of its own
        assertEquals(calls.get(0), "/c C:/Pulse/dsPulseNC.exe -url https://vpn.automix.test -u ada -p **** -r Users");
        assertEquals(calls.get(3), "/c C:/Pulse/dsPulseNC.exe -stop");
        // Three log lines mention the client, and none may contain the real password or the wrong
        // one; in the logged calls the password shows as ****.
        List<String> commandLines = run.output.lines().filter(l -> l.contains("dsPulseNC")).collect(java.util.stream.Collectors.toList());
        assertEquals(commandLines.size(), 3, run.output);
        assertTrue(commandLines.stream().noneMatch(l -> l.contains("s3cret") || l.contains("wrong-pass")), commandLines.toString());
    }
}
