/*
 * Holds one mail's sender, subject, body text and date in final fields set by the constructor, and
 * the getters return the same Date object that was passed in.
 */
package ta.entities;

import java.util.Date;

/**
 * A mail read from a store
 */
public class MailEntity {

    private final String from;
    private final String subject;
    private final String text;
    private final Date date;

    public MailEntity(String from, String subject, String text, Date date) {
        this.from = from;
        this.subject = subject;
        this.text = text;
        this.date = date;
    }

    public String getFrom() {
        return from;
    }

    public String getSubject() {
        return subject;
    }

    public String getText() {
        return text;
    }

    public Date getDate() {
        return date;
    }
}
