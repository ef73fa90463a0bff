// Stand-in for Urban Airship's RichPushMessage: one message of the inbox.
package com.urbanairship.richpush;

import java.util.Date;

public class RichPushMessage {

    private final String messageId;
    private final String title;
    private final long sentMillis;
    boolean read;

    RichPushMessage(String messageId, String title, long sentMillis, boolean read) {
        this.messageId = messageId;
        this.title = title;
        this.sentMillis = sentMillis;
        this.read = read;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getTitle() {
        return title;
    }

    public Date getSentDate() {
        return new Date(sentMillis);
    }

    long getSentMillis() {
        return sentMillis;
    }

    public boolean isRead() {
        return read;
    }
}
