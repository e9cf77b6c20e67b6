// Stand-in for the Audience Network SDK's Ad (com.facebook.android:audience-network-sdk), called by
// the SDK's obfuscated member names.
package com.facebook.ads;

public interface Ad {

    /** The SDK's obfuscated {@code destroy()}. */
    void a();
}
