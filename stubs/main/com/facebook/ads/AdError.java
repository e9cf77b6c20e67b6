// Stand-in for the Audience Network SDK's AdError (com.facebook.android:audience-network-sdk),
// called by the SDK's obfuscated member names.
package com.facebook.ads;

public final class AdError {

    public static final AdError NO_FILL = new AdError(1001, "No Fill");

    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** The SDK's obfuscated {@code getErrorCode()}. */
    public int a() {
        return code;
    }

    /** The SDK's obfuscated {@code getErrorMessage()}. */
    public String b() {
        return message;
    }
}
