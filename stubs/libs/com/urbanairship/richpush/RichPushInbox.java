// Stand-in for Urban Airship's RichPushInbox: the messages of rich pushes received on this device, newest first.
package com.urbanairship.richpush;

import android.content.Context;
import android.content.SharedPreferences;

import com.urbanairship.push.PushMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class RichPushInbox {

    private final SharedPreferences prefs;

    public RichPushInbox(Context context) {
        prefs = context.getSharedPreferences("com.urbanairship.richpush", Context.MODE_PRIVATE);
    }

    public void addMessage(String messageId, PushMessage push) {
        String title = push.getTitle() != null ? push.getTitle() : push.getAlert();
        store(new RichPushMessage(messageId, title == null ? "" : title, System.currentTimeMillis(), false));
    }

    public synchronized List<RichPushMessage> getMessages() {
        List<RichPushMessage> messages = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            try {
                JSONObject json = new JSONObject(String.valueOf(entry.getValue()));
                messages.add(new RichPushMessage(entry.getKey(), json.getString("title"), json.getLong("sent"), json.getBoolean("read")));
            } catch (JSONException e) {
                // not a message entry
            }
        }
        Collections.sort(messages, new Comparator<RichPushMessage>() {
            @Override
            public int compare(RichPushMessage m1, RichPushMessage m2) {
                return m2.getSentMillis() < m1.getSentMillis() ? -1 : (m2.getSentMillis() == m1.getSentMillis() ? 0 : 1);
            }
        });
        return messages;
    }

    public RichPushMessage getMessage(String messageId) {
        for (RichPushMessage message : getMessages()) {
            if (message.getMessageId().equals(messageId)) {
                return message;
            }
        }
        return null;
    }

    public synchronized void markMessagesRead(Collection<String> messageIds) {
        for (String id : messageIds) {
            RichPushMessage message = getMessage(id);
            if (message != null) {
                message.read = true;
                store(message);
            }
        }
    }

    public synchronized void deleteMessages(Collection<String> messageIds) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String id : messageIds) {
            editor.remove(id);
        }
        editor.apply();
    }

    private synchronized void store(RichPushMessage message) {
        try {
            JSONObject json = new JSONObject()
                    .put("title", message.getTitle())
                    .put("sent", message.getSentMillis())
                    .put("read", message.isRead());
            prefs.edit().putString(message.getMessageId(), json.toString()).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
