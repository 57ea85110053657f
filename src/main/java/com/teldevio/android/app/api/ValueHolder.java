package com.teldevio.android.app.api;

public class ValueHolder {
    public Device value = null;
    public int level = 0;
    public int count = 0;
}
