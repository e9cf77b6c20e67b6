// Stand-in for FirebaseInstanceId (com.google.firebase:firebase-iid). No instance ID is ever
// registered, so there is no token.
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Returns null, as the real method does while no token has been generated.
     */
    public String getToken() {
        return null;
    }
}
