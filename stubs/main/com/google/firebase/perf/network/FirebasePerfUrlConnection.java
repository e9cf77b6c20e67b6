// Stand-in for FirebasePerfUrlConnection (com.google.firebase:firebase-perf): the connection is
// handed back as it is, without network tracing.
package com.google.firebase.perf.network;

import java.net.URLConnection;

public class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    public static URLConnection instrument(URLConnection connection) {
        return connection;
    }
}
