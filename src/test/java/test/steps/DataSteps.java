/*
 * Cucumber steps that drive the framework's database, mail, locator and VPN helpers against
 * servers whose ports arrive in environment variables. The When/Then steps come in pairs that must
 * run in order: fillOracle creates and fills the table that readOracle reads, and sendMails leaves
 * the two mails that readMails starts from. Likewise, downloadMongo stores in mongoLocators the
 * map that mongoElements applies. FruitRow carries rows both ways, building its own insert
 * statement and coming back filled from fetch.
 */
package test.steps;

import com.google.gson.annotations.SerializedName;

import cucumber.api.java.en.Then;
import cucumber.api.java.en.When;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.openqa.selenium.By;
import org.testng.Assert;

import ta.database.IInsertable;
import ta.database.OracleDatabase;
import ta.entities.MailEntity;
import ta.entities.MongoLocatorPage;
import ta.entities.MongoLocatorsManager;
import ta.utilities.EmailUtil;
import ta.utilities.ReflectionUtils;
import ta.utilities.VPNLauncher;
import test.pages.HomePage;

/** User steps that call the data, mail and VPN helpers of Automix, against the servers the tests start */
public class DataSteps {

    /**
     * Row of the fruit table. The upper-case SerializedName values match the column names that a
     * SELECT * returns, while ignored has neither an annotation nor a column and stays null after
     * a fetch.
     */
    public static class FruitRow implements IInsertable {
        @SerializedName("NAME")
        public String name;
        @SerializedName("QTY")
        public Integer quantity;
        @SerializedName("PICKED")
        public Date picked;
        public String ignored;

        public FruitRow() {
        }

        /**
         * Takes the picked day as yyyy-mm-dd text, which Date.valueOf parses; any other format
         * makes it throw IllegalArgumentException.
         */
        FruitRow(String name, int quantity, String picked) {
            this.name = name;
            this.quantity = quantity;
            this.picked = Date.valueOf(picked);
        }

        @Override
        public PreparedStatement getInsert(OracleDatabase db) throws SQLException {
            // Binds name, quantity and picked to the three placeholders in column-list order and
            // returns the statement without running it.
            PreparedStatement statement = db.getConnection().prepareStatement("INSERT INTO fruit (name, qty, picked) VALUES (?, ?, ?)");
            statement.setString(1, name);
            statement.setInt(2, quantity);
            statement.setDate(3, picked);
            return statement;
        }
    }

    /**
     * Each call opens a new OracleDatabase at the given port. noOracle shows that the constructor
     * itself throws SQLException when nothing listens there.
     */
    private static OracleDatabase oracle(String port) throws Exception {
        return new OracleDatabase("fruit", "pears", "127.0.0.1", port, "orchard");
    }

    @When("^I fill the fruit table of the Oracle database$")
    public static void fillOracle() throws Exception {
        try (OracleDatabase db = oracle(System.getenv("ORACLE_PORT"))) {
            // The origin column has no FruitRow field, so only the UPDATE below writes it.
            db.update("CREATE TABLE fruit (name VARCHAR2(20), qty NUMBER(5), picked DATE, origin VARCHAR2(20))");
            Assert.assertEquals(db.insert(new FruitRow("apple", 3, "2026-01-02")), 1);
            Assert.assertEquals(db.insert(new FruitRow("pear", 5, "2026-02-03")), 1);
            // Of the quantities 3 and 5, only the pear's is above 4, so exactly one row changes.
            Assert.assertEquals(db.update("UPDATE fruit SET origin = 'Bergen' WHERE qty > 4"), 1);
        }
    }

    @Then("^the Oracle database gives back the fruits$")
    public static void readOracle() throws Exception {
        try (OracleDatabase db = oracle(System.getenv("ORACLE_PORT"))) {
            // Ordered by name, apple comes first and pear second, so index 1 is the pear row.
            List<FruitRow> rows = db.fetch("SELECT * FROM fruit ORDER BY name", FruitRow.class);
            Assert.assertEquals(rows.size(), 2);
            Assert.assertEquals(rows.get(1).name, "pear");
            Assert.assertEquals(rows.get(1).quantity, Integer.valueOf(5));
            Assert.assertEquals(rows.get(1).picked.toString(), "2026-02-03");
            Assert.assertNull(rows.get(1).ignored);
            // The mapper overload turns each row into its first column: here a single row holding
            // the origin that the UPDATE set.
            Assert.assertEquals(db.fetch("SELECT origin FROM fruit WHERE name = 'pear'", rs -> rs.getString(1)), List.of("Bergen"));
        }
    }

    @Then("^an Oracle database with no server refuses the connection$")
    public static void noOracle() {
        SQLException refused = Assert.expectThrows(SQLException.class, () -> oracle(System.getenv("NO_SERVER_PORT")));
        Assert.assertTrue(refused.getMessage().contains("Connection"), refused.getMessage());
    }

    /**
     * Builds a fresh mail helper for each step: SMTP with auth on localhost at SMTP_PORT for
     * sending, and an IMAP store on localhost at IMAP_PORT for reading INBOX.
     */
    private static EmailUtil mail() {
        EmailUtil mail = new EmailUtil("ada@automix.test", "secret");
        Properties props = new Properties();
        props.put("mail.smtp.host", "127.0.0.1");
        props.put("mail.smtp.port", System.getenv("SMTP_PORT"));
        props.put("mail.smtp.auth", "true");
        props.put("mail.imap.port", System.getenv("IMAP_PORT"));
        mail.loadSession(props);
        mail.setStoreType("imap");
        mail.setStoreAddress("127.0.0.1");
        mail.setStoreFolder("INBOX");
        mail.setFromName("Ada");
        return mail;
    }

    @When("^I send a text mail and a built mail$")
    public static void sendMails() throws Exception {
        EmailUtil mail = mail();
        Assert.assertTrue(mail.sendEmail("ada@automix.test", "Basket of pears", "Two pears"));
        // A message built on the helper's own send session, with a separate sender and a one-part
        // multipart body, exercises the overload that sends a ready message.
        MimeMessage built = new MimeMessage(mail.getSendSession());
        built.setFrom(new InternetAddress("grace@automix.test"));
        built.setRecipients(Message.RecipientType.TO, "ada@automix.test");
        built.setSubject("Fruit order");
        MimeBodyPart text = new MimeBodyPart();
        text.setText("Three apples");
        built.setContent(new MimeMultipart(text));
        Assert.assertTrue(mail.sendEmail(built));
    }

    @Then("^the mails can be counted, found, replied to and deleted$")
    public static void readMails() throws Exception {
        EmailUtil mail = mail();
        // Starts from the two mails that sendMails left, so that step must have run first.
        Assert.assertEquals(mail.getMailsCount(), 2);
        MailEntity order = mail.findMailWithSubjectContains("order", 1);
        Assert.assertEquals(order.getFrom(), "grace@automix.test");
        Assert.assertEquals(order.getText().trim(), "Three apples");
        Assert.assertNotNull(order.getDate());
        Assert.assertEquals(mail.findMailWithSubjectContains("pears", 2).getText().trim(), "Two pears");
        // With 1 as the last argument the pears mail is not found, yet with 2 it is; the order
        // mail above is found with 1.
        Assert.assertNull(mail.findMailWithSubjectContains("pears", 1));
        Assert.assertTrue(mail.replyToMailWithSubject("pears", "Thanks", 2));
        Assert.assertEquals(mail.getMailsCount(), 3);
        // Stripping carriage returns lets CRLF text compare against \n. The reply's text starts
        // with the reply line, followed by the original's text.
        Assert.assertTrue(mail.findMailWithSubjectContains("RE: Basket", 1).getText().replace("\r", "").startsWith("Thanks\nTwo pears"));
        Assert.assertTrue(mail.replyToMailWithSubject("order", "Sent", 3));
        // Deleting uses the MailEntity found earlier, and the count must be 2 afterwards.
        Assert.assertTrue(mail.deleteMail(order));
        Assert.assertEquals(mail.getMailsCount(), 2);
        MimeMessage untitled = new MimeMessage(mail.getSendSession());
        untitled.setRecipients(Message.RecipientType.TO, "ada@automix.test");
        // A mail with no subject goes in last. The pears search over 3 must still succeed while it
        // is present.
        untitled.setText("No subject");
        Assert.assertTrue(mail.sendEmail(untitled));
        Assert.assertNotNull(mail.findMailWithSubjectContains("pears", 3));
    }

    /**
     * Carries the downloaded locators from downloadMongo to mongoElements. It stays null until
     * downloadMongo has run in the same JVM.
     */
    private static Map<String, MongoLocatorPage> mongoLocators;

    @When("^I download the locators from MongoDB$")
    public static void downloadMongo() {
        MongoLocatorsManager manager = new MongoLocatorsManager();
        // Passes null to downloadLocators and closes the connection right after. The returned map
        // is keyed by page name, such as LoginPage.
        mongoLocators = manager.downloadLocators(null);
        manager.closeConnection();
        Assert.assertEquals(mongoLocators.get("LoginPage").getProject(), "automix");
        Assert.assertEquals(mongoLocators.get("LoginPage").getSelectorsMap().get("box").getXpath(), "//ul[@id='fruits']");
    }

    @Then("^the Mongo locators fill the page elements$")
    public static void mongoElements() throws Exception {
        ReflectionUtils.initElements(mongoLocators);
        Assert.assertEquals(ReflectionUtils.getPageElementByString("LoginPage", "box").getBy(), By.xpath("//ul[@id='fruits']"));
        // After initElements, HomePage's declared CSS title has become an XPath, while greet ends
        // up with the same XPath it declares.
        Assert.assertEquals(HomePage.title.getBy(), By.xpath("//p[@id='generic']"));
        Assert.assertEquals(HomePage.greet.getBy(), By.xpath("//button[@id='greet']"));
    }

    @When("^I open Pulse Secure as \"([^\"]*)\" with \"([^\"]*)\"$")
    public static void openVpn(String user, String password) {
        Assert.assertTrue(VPNLauncher.openPulseSecure(3, "C:/Pulse/dsPulseNC.exe", "https://vpn.automix.test", user, password, "Users"));
    }

    @Then("^opening Pulse Secure as \"([^\"]*)\" with \"([^\"]*)\" fails after (\\d+) tries$")
    public static void openVpnFails(String user, String password, int tries) {
        // The same launch as openVpn, with the try count taken from the feature, must report
        // failure.
        Assert.assertFalse(VPNLauncher.openPulseSecure(tries, "C:/Pulse/dsPulseNC.exe", "https://vpn.automix.test", user, password, "Users"));
    }

    @Then("^I close Pulse Secure$")
    public static void closeVpn() {
        Assert.assertTrue(VPNLauncher.closePulseSecure());
    }
}
