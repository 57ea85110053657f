/*
 * Keeps an ordered list of messages, each with an index defaulting to -1 and a title and body
 * defaulting to empty strings.
 */
package com.teldevio.android.app.api;

import java.util.ArrayList;
import java.util.Date;

public class MessageList {
    private ArrayList<Message> messages = new ArrayList<>();

    public static class Message {
        public int index = -1;
        public String title = "";
        public String body = "";

        public Message() {
            new Date(0L);
        }


        public boolean hasBody() {
            return !body.equals("");
        }
    }

    public void addMessage(Message msg) {
        messages.add(msg);
    }

    public Message getMessage(int index) {
        return messages.get(index);
    }

    public int size() {
        return messages.size();
    }
}
