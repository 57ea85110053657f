/*
 * Carries a numeric API error code out of the API layer as an unchecked exception and turns it
 * into text for the user. localize looks first for a string resource that getMessageRes maps to
 * the code. It then falls back to the exception's message, and last to a generic unknown-error
 * text or a text carrying the bare code.
 */
package com.teldevio.android.app.api;

import android.content.Context;

import pl.esterownik.android.ecoal.R;

public class ApiException extends RuntimeException {
    public static final long ERROR_CONNECTION = 0x7001L;
    public static final long ERROR_NOT_AVAILABLE_IN_DEMO_MODE = 0x7002L;
    public static final long ERROR_UNKNOWN = 0x8000L;
    public static final long ERROR_ACCESS_DENIED = 0x8001L;
    public static final long ERROR_NOT_CONNECTED = 0x8003L;
    public static final long ERROR_NOT_LOGGED_IN = 0x8004L;
    public static final long ERROR_NOT_FOUND = 0x8005L;
    public static final long ERROR_INVALID_DATA = 0x8009L;
    public static final long ERROR_REGISTER_NOT_FOUND = 0x800AL;
    public static final long ERROR_REGISTER_DISABLED = 0x800BL;
    public static final long ERROR_OUT_OF_RANGE = 0x800CL;
    public static final long ERROR_INVALID_RESPONSE = 0x800DL;
    public static final long ERROR_FORBIDDEN = 0x8100L;
    public static final long ERROR_DEVICE_BUSY = 0x8101L;
    public static final long ERROR_UPGRADE_REQUIRED = 0x8102L;
    public static final long ERROR_LOCAL_CONNECTION = 0x8103L;

    /**
     * Public and mutable; callers such as DeviceService read it directly to log the code and to
     * pass it on in broadcasts.
     */
    public long errorCode;

    /**
     * With neither code nor message, localize ends on the generic unknown-error string.
     */
    public ApiException() {
        this(ERROR_UNKNOWN);
    }

    /**
     * Leaves the message null, so a code without a resource falls through to the generic or
     * bare-code text.
     */
    public ApiException(long errorCode) {
        this.errorCode = errorCode;
    }

    public ApiException(long errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ApiException(String message) {
        this(ERROR_UNKNOWN, message);
    }

    /**
     * Order matters: a mapped code wins even over a message, so ERROR_NOT_FOUND with a message
     * still shows api_ERROR_NOT_FOUND. An unmapped 0x8002 with no message gives api_ERROR_CODE
     * formatted with 32770. ERROR_UNKNOWN has no mapping, so it shows its message if it has one,
     * and only otherwise the generic unknown text.
     */
    public String localize(Context context) {
        int res = getMessageRes(errorCode);
        if (res != 0) {
            return context.getString(res);
        }
        // An empty message counts as missing.
        if (getMessage() != null && !getMessage().isEmpty()) {
            return getMessage();
        }
        if (errorCode == ERROR_UNKNOWN) {
            return context.getString(R.string.api_ERROR_UNKNOWN);
        }
        return context.getString(R.string.api_ERROR_CODE, errorCode);
    }

    /**
     * Returns the resource id for a mapped code, or 0 for none. The long is narrowed to int for
     * the switch; every constant here fits in an int, so the cast cases compare the same values.
     */
    private static int getMessageRes(long code) {
        switch ((int) code) {
            case (int) ERROR_CONNECTION:
                return R.string.api_ERROR_CONNECTION;
            case (int) ERROR_NOT_AVAILABLE_IN_DEMO_MODE:
                return R.string.api_ERROR_NOT_AVAILABLE_IN_DEMO_MODE;
            case (int) ERROR_ACCESS_DENIED:
                return R.string.api_ERROR_ACCESS_DENIED;
            case (int) ERROR_NOT_CONNECTED:
                return R.string.api_ERROR_NOT_CONNECTED;
            case (int) ERROR_NOT_LOGGED_IN:
                return R.string.api_ERROR_NOT_LOGGED_IN;
            case (int) ERROR_NOT_FOUND:
                return R.string.api_ERROR_NOT_FOUND;
            case (int) ERROR_INVALID_DATA:
                return R.string.api_ERROR_INVALID_DATA;
            case (int) ERROR_REGISTER_NOT_FOUND:
                return R.string.api_ERROR_REGISTER_NOT_FOUND;
            case (int) ERROR_REGISTER_DISABLED:
                return R.string.api_ERROR_REGISTER_DISABLED;
            case (int) ERROR_OUT_OF_RANGE:
                return R.string.api_ERROR_OUT_OF_RANGE;
            case (int) ERROR_INVALID_RESPONSE:
                return R.string.api_ERROR_INVALID_RESPONSE;
            case (int) ERROR_FORBIDDEN:
                return R.string.api_ERROR_FORBIDDEN;
            case (int) ERROR_DEVICE_BUSY:
                return R.string.api_ERROR_DEVICE_BUSY;
            case (int) ERROR_UPGRADE_REQUIRED:
                return R.string.api_ERROR_UPGRADE_REQUIRED;
            case (int) ERROR_LOCAL_CONNECTION:
                return R.string.api_ERROR_LOCAL_CONNECTION;
            default:
                return 0;
        }
    }
}
