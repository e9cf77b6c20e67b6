// Stand-in for FirebasePerformance (com.google.firebase:firebase-perf). Its traces record nothing.
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

/**
 * Unlike the real SDK, the traces it hands out record and send nothing.
 */
public class FirebasePerformance {

    private static final FirebasePerformance INSTANCE = new FirebasePerformance();

    private FirebasePerformance() {
    }

    public static FirebasePerformance getInstance() {
        return INSTANCE;
    }

    public Trace newTrace(String name) {
        return new Trace(name);
    }
}
