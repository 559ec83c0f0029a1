/*
 * Buffers one report entry, which is a message, an attached media or both, with a status that
 * defaults to INFO, and replays it onto an ExtentTest through log.
 */
package ta.formatters;

import com.aventstack.extentreports.ExtentTest;
import com.aventstack.extentreports.MediaEntityModelProvider;
import com.aventstack.extentreports.Status;

class ExtentTestLogItem {
    String message;
    MediaEntityModelProvider media;
    Status status;

    ExtentTestLogItem(String message, MediaEntityModelProvider media) {
        this.message = message;
        this.media = media;
        this.status = Status.INFO;
    }

    ExtentTestLogItem(String message) {
        this.message = message;
        this.status = Status.INFO;
    }

    ExtentTestLogItem(Status status, String message) {
        this.message = message;
        this.status = status;
    }

    ExtentTestLogItem(MediaEntityModelProvider media) {
        this.media = media;
        this.status = Status.INFO;
    }

    /**
     * A message with media is logged together with it; otherwise whichever one is set is logged.
     * If neither is set, nothing is logged.
     */
    void log(ExtentTest test) {
        if (media != null && message != null) {
            test.log(status, message, media);
        } else if (message != null) {
            test.log(status, message);
        } else if (media != null) {
            // Media without text is logged with an empty message.
            test.log(status, "", media);
        }
    }
}
