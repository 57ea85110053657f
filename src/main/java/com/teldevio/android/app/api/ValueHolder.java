/*
 * Mutable holder for a Device reference plus two int fields defaulting to zero.
 */
package com.teldevio.android.app.api;

public class ValueHolder {
    public Device value = null;
    public int alarm = 0;
    public int valveOpening = 0;
}
