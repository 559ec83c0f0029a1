/*
 * Sends mail over SMTP and reads, searches, deletes and replies to mail in a mailbox store, all
 * through one JavaMail session and one username/password pair. The session is created lazily by
 * getSendSession, which falls back to loadDefaultConfig. Each store operation asks that session
 * for a store of storeType, connects to storeAddress, opens storeFolder and scans messages from
 * the last index down to the first. Sender and store identity fall back to the constructor
 * username when not set. Failures are logged and reported as false, null or -1 instead of being
 * thrown.
 */
package ta.utilities;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ta.entities.MailEntity;

/**
 * Utility Class for sending and retrieving emails
 */
public class EmailUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(EmailUtil.class);
    /**
     * Used both to authenticate SMTP sends and to log in to the store, so one account has to work
     * for both.
     */
    private final String PASSWORD;
    private final String USERNAME;
    /**
     * Null means unset: getFromEmail, getFromName and getStoreUsername replace null with USERNAME
     * on first read. storeType, storeFolder and storeAddress have no such fallback and stay null
     * until set or until loadDefaultValues runs.
     */
    private String fromEmail = null;
    private String fromName = null;
    private String storeUsername = null;
    private String storeType = null;
    private String storeFolder = null;
    private String storeAddress = null;
    /**
     * Shared by sending and by every store lookup; null until loadSession or loadDefaultConfig
     * runs.
     */
    private Session sendSession = null;

    public EmailUtil(String username, String fromPassword) {
        this.USERNAME = username;
        this.PASSWORD = fromPassword;
    }

    private void loadDefaultSession() {
        Properties props = new Properties();
        // Default sending uses authenticated SMTP with implicit SSL on port 465.
        props.setProperty("mail.smtp.host", "smtp.gmail.com");
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.port", "465");
        props.put("mail.smtp.ssl.enable", "true");
        loadSession(props);
    }

    /**
     * Overwrites any values already set through the setters, including a fromName that would
     * otherwise fall back to USERNAME.
     */
    private void loadDefaultValues() {
        this.fromName = "TAF User";
        this.storeType = "imaps";
        this.storeFolder = "INBOX";
        this.storeAddress = "imap.googlemail.com";
    }

    /**
     * getSendSession calls this whenever no session exists yet, so store or sender values set
     * before the first session is created are replaced by these defaults; call the setters after
     * this method, or after loadSession, for them to stick.
     */
    public void loadDefaultConfig() {
        loadDefaultSession();
        loadDefaultValues();
    }

    /**
     * Supplying custom properties here instead of calling loadDefaultConfig skips
     * loadDefaultValues, so storeType, storeFolder and storeAddress must then be set explicitly
     * before any store operation.
     */
    public void loadSession(Properties props) {
        this.sendSession = Session.getInstance(props);
        LOGGER.info("Send session created");
    }


    public void setStoreType(String storeType) {
        this.storeType = storeType;
    }

    public void setStoreFolder(String storeFolder) {
        this.storeFolder = storeFolder;
    }

    public void setStoreAddress(String storeAddress) {
        this.storeAddress = storeAddress;
    }

    public void setStoreUsername(String storeUsername) {
        this.storeUsername = storeUsername;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public void setFromEmail(String fromEmail) {
        this.fromEmail = fromEmail;
    }

    public Session getSendSession() {
        if (sendSession == null) {
            loadDefaultConfig();
        }
        return sendSession;
    }

    public String getPASSWORD() {
        return PASSWORD;
    }

    public String getStoreType() {
        return storeType;
    }

    public String getStoreFolder() {
        return storeFolder;
    }

    public String getStoreAddress() {
        return storeAddress;
    }

    /**
     * Example: with no setStoreUsername call, the store login uses the constructor username and
     * caches it in storeUsername.
     */
    public String getStoreUsername() {
        if (storeUsername == null) {
            storeUsername = USERNAME;
        }
        return storeUsername;
    }

    public String getFromEmail() {
        if (fromEmail == null) {
            fromEmail = USERNAME;
        }
        return fromEmail;
    }

    public String getFromName() {
        if (fromName == null) {
            fromName = USERNAME;
        }
        return fromName;
    }

    /**
     * Credentials are handed to Transport.send directly rather than through a session
     * authenticator; a MessagingException becomes false.
     */
    public boolean sendEmail(Message msg) {
        try {
            Transport.send(msg, USERNAME, PASSWORD);
            return true;
        } catch (MessagingException e) {
            LOGGER.error("Could not send the email", e);
        }
        return false;
    }

    public boolean sendEmail(String to, String subject, String body) {
        try {
            MimeMessage msg = new MimeMessage(getSendSession());
            msg.addHeader("Content-type", "text/HTML; charset=UTF-8");
            msg.addHeader("format", "flowed");
            msg.addHeader("Content-Transfer-Encoding", "8bit");
            msg.setFrom(new InternetAddress(getFromEmail(), getFromName()));
            msg.setSubject(subject, "UTF-8");
            msg.setText(body, "UTF-8");
            msg.setSentDate(new java.util.Date());
            // Non-strict parsing accepts a comma-separated list, so one call can address several
            // recipients.
            msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false));
            return sendEmail(msg);
        } catch (MessagingException e) {
            LOGGER.error("There was a problem with the email message", e);
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("The encoding used is unsupported", e);
        } catch (Exception e) {
            // Every failure path returns false instead of throwing.
            LOGGER.error("Cannot send the email", e);
        }
        return false;
    }

    /**
     * Returns -1 on any failure, which separates a connection or folder error from an empty folder
     * that returns 0.
     */
    public int getMailsCount() {
        LOGGER.info("Getting inbox mail count");
        try (Store store = getSendSession().getStore(storeType)) {
            store.connect(storeAddress, getStoreUsername(), PASSWORD);
            LOGGER.info("Store connected");
            try (Folder emailFolder = store.getFolder(storeFolder)) {
                emailFolder.open(Folder.READ_WRITE);
                int count = emailFolder.getMessageCount();
                LOGGER.info("Folder open, found {} mails", count);
                return count;
            }
        } catch (Exception e) {
            LOGGER.error("Cannot get mails count", e);
        }
        return -1;
    }

    /**
     * Flags at most one message: the last one in storeFolder whose subject equals the entity's
     * subject exactly. Returning from inside the try blocks closes folder and store on the way
     * out.
     */
    public boolean deleteMail(MailEntity entity) {
        try (Store store = getSendSession().getStore(storeType)) {
            store.connect(storeAddress, getStoreUsername(), PASSWORD);
            LOGGER.info("Store connected");
            try (Folder emailFolder = store.getFolder(storeFolder)) {
                emailFolder.open(Folder.READ_WRITE);
                LOGGER.info("Folder open");
                Message[] messages = emailFolder.getMessages();
                for (int i = messages.length - 1; i >= 0; i--) {
                    Message message = messages[i];
                    String subject = message.getSubject();
                    LOGGER.debug("Analizing subject: {}", subject);
                    // A message with no subject makes getSubject return null, and the resulting
                    // exception ends the whole search with false through the outer catch.
                    if (subject.equals(entity.getSubject())) {
                        message.setFlag(Flags.Flag.DELETED, true);
                        return true;
                    }
                }
            }
            // Only for the default IMAP host, a miss in storeFolder is retried in the sent-mail
            // folder, so mails this account sent can be flagged too.
            if (storeAddress.equals("imap.googlemail.com")) {
                try (Folder emailFolder = store.getFolder("[Gmail]/Sent Mail")) {
                    emailFolder.open(Folder.READ_WRITE);
                    LOGGER.info("Folder open");
                    Message[] messages = emailFolder.getMessages();
                    for (int i = messages.length - 1; i >= 0; i--) {
                        Message message = messages[i];
                        String subject = message.getSubject();
                        LOGGER.debug("Analizing subject: {}", subject);
                        if (subject.equals(entity.getSubject())) {
                            message.setFlag(Flags.Flag.DELETED, true);
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Cannot delete email", e);
        }
        return false;
    }

    /**
     * Examines at most limit messages, last first, and returns the first whose subject contains
     * subjectPart. The body is read before returning, while the folder is still open, because IMAP
     * message content is fetched through the open folder.
     */
    public MailEntity findMailWithSubjectContains(String subjectPart, int limit) {
        try {
            DateFormat dateFormat = new SimpleDateFormat("dd/M/yyyy hh:mm:ss");
            LOGGER.info("Reading mails");
            try (Store store = getSendSession().getStore(storeType)) {
                store.connect(storeAddress, getStoreUsername(), PASSWORD);
                LOGGER.info("Store connected");
                try (Folder emailFolder = store.getFolder(storeFolder)) {
                    emailFolder.open(Folder.READ_ONLY);
                    LOGGER.info("Folder open");
                    // count is one more than the number of misses so far. Example with limit 3:
                    // three misses raise count to 4, and the check before the fourth message
                    // returns null; a limit of 0 returns null before any message is read.
                    int count = 1;
                    Message[] messages = emailFolder.getMessages();
                    for (int i = messages.length - 1; i >= 0; i--) {
                        if (count > limit) return null;
                        Message message = messages[i];
                        String subject = message.getSubject();
                        LOGGER.debug("Analizing subject: {}", subject);
                        try {
                            // The received date is formatted only for the debug log; a missing or
                            // bad date is logged and does not stop the scan.
                            String strDate = dateFormat.format(message.getReceivedDate());
                            LOGGER.debug("Received on {}", strDate);
                        } catch (Exception e) {
                            LOGGER.error("Failed to format or get the Received Date");
                        }

                        if (subject != null && subject.contains(subjectPart)) {
                            LOGGER.info("Found mail with subject containing '{}'", subjectPart);
                            // The sender is taken from the first From address only.
                            return new MailEntity(message.getFrom()[0].toString(), subject,
                                    getTextFromMessage(message), message.getReceivedDate());
                        } else {
                            LOGGER.info("Read mail count {}", count);
                            count++;
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Cannot read mails", e);
        }
        return null;
    }

    public boolean replyToMailWithSubject(String subjectPart, String body, int limit) {
        return replyToMailWithSubject(subjectPart, body, limit, null, null);
    }

    /**
     * Uses the same last-first scan and limit counting as findMailWithSubjectContains; to and
     * from, when non-null, replace the recipient and sender derived from the original.
     */
    public boolean replyToMailWithSubject(String subjectPart, String body, int limit, Address to, Address from) {
        try {
            try (Store store = getSendSession().getStore(storeType)) {
                store.connect(storeAddress, getStoreUsername(), PASSWORD);
                try (Folder folder = store.getFolder(storeFolder)) {
                    folder.open(Folder.READ_ONLY);
                    DateFormat dateFormat = new SimpleDateFormat("dd/M/yyyy hh:mm:ss");
                    int count = 1;
                    Message[] messages = folder.getMessages();
                    LOGGER.info("Found {} messages in the mail folder", messages.length);
                    for (int i = messages.length - 1; i >= 0; i--) {
                        if (count > limit) {
                            LOGGER.warn("Mail with subject not found with limit {} count {}", limit, count);
                            return false;
                        }
                        Message message = messages[i];
                        String subject = message.getSubject();
                        dateFormat.format(message.getReceivedDate());
                        if (subject != null && subject.contains(subjectPart)) {
                            LOGGER.info("Found mail with subject containing '{}'", subjectPart);
                            // reply(false) builds a reply to the original sender only, not to all
                            // recipients; its date, sender, subject, text and recipient are then
                            // overwritten below.
                            Message m = message.reply(false);
                            m.setSentDate(Date.from(Instant.now()));
                            m.setFrom(from == null ? new InternetAddress(getFromEmail(), getFromName()) : from);
                            m.setSubject("RE: " + message.getSubject());
                            // The new body is the given text, a newline, then the original text as
                            // extracted by getTextFromMessage, so the reply quotes plain text
                            // rather than raw MIME content.
                            m.setText(body + "\n" + getTextFromMessage(message));
                            // Without an explicit address, the reply goes to the first Reply-To
                            // address of the original.
                            m.setRecipient(Message.RecipientType.TO, to == null ? message.getReplyTo()[0] : to);
                            return sendEmail(m);
                        } else {
                            count++;
                        }
                    }
                }
                // Reached when every message was examined without a match, which happens only when
                // the folder holds no more than limit messages.
                LOGGER.warn("Mail not found in the retrieved mails");
            }
        } catch (Exception e) {
            LOGGER.error("Error in replying mail", e);
        }
        return false;
    }

    /**
     * Returns an empty string for any top-level type other than text/plain or multipart, such as a
     * bare text/html message.
     */
    private String getTextFromMessage(Message message) throws MessagingException, IOException {
        String result = "";
        if (message.isMimeType("text/plain")) {
            result = message.getContent().toString();
        } else if (message.isMimeType("multipart/*")) {
            MimeMultipart mimeMultipart = (MimeMultipart) message.getContent();
            result = getTextFromMimeMultipart(mimeMultipart);
        }
        return result;
    }

    /**
     * Appends HTML parts as they come and stops at the first text/plain part. Example: parts
     * [text/plain, text/html] give "\n" plus the plain text only, while [text/html, text/plain]
     * give the HTML followed by "\n" and the plain text.
     */
    private String getTextFromMimeMultipart(
            MimeMultipart mimeMultipart)  throws MessagingException, IOException {
        StringBuilder result = new StringBuilder();
        int count = mimeMultipart.getCount();
        for (int i = 0; i < count; i++) {
            BodyPart bodyPart = mimeMultipart.getBodyPart(i);
            if (bodyPart.isMimeType("text/plain")) {
                result.append("\n").append(bodyPart.getContent());
                break;
            } else if (bodyPart.isMimeType("text/html")) {
                result.append(bodyPart.getContent());
            } else if ((bodyPart.getContent()) instanceof MimeMultipart) {
                // Nested multiparts are searched recursively; a break inside the nested call ends
                // only that level, so the outer loop continues with its next part.
                result.append(getTextFromMimeMultipart((MimeMultipart) bodyPart.getContent()));
            }
        }
        return result.toString();
    }

    /**
     * Manual run with the default configuration: counts the inbox, then searches the three last
     * mails for a subject fragment.
     */
    public static void main(String[] args) {
        EmailUtil mailutil = new EmailUtil("test.account@mail.example", "password");
        mailutil.loadDefaultConfig();
        mailutil.getMailsCount();
        mailutil.findMailWithSubjectContains("1554797656216", 3);
    }
}
