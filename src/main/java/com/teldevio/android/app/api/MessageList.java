package com.teldevio.android.app.api;

import java.util.ArrayList;
import java.util.Date;

public class MessageList {
    private ArrayList<Message2> messages = new ArrayList<>();

    public static class Message2 {
        public int index = -1;
        public String title = "";
        public String body = "";

        public Message2() {
            new Date(0L);
        }


        public boolean hasBody() {
            return !body.equals("");
        }
    }

    public void addMessage(Message2 msg) {
        messages.add(msg);
    }

    public Message2 getMessage(int index) {
        return messages.get(index);
    }

    public int size() {
        return messages.size();
    }
}
