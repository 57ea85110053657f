package com.teldevio.android.app.helpers;

/**
 * Receives the value that a dialog produced for a register: the node (or device) id, the
 * register or action name, and the value as text.
 */
public interface ResponseListener {
    void onResult(int id, String name, String value);
}
