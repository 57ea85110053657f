/*
 * Declares an empty class with no fields or methods.
 */
package com.teldevio.android.app.api;

public class EmptyPlaceholder {
}
