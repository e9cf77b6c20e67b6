// Stand-in for Firebase Performance's Trace (com.google.firebase:firebase-perf). Nothing is timed
// or sent anywhere.
package com.google.firebase.perf.metrics;

public class Trace {

    private final String name;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
    }

    public void stop() {
    }

    public void incrementCounter(String counterName) {
    }

    public void incrementCounter(String counterName, long incrementBy) {
    }

    @Override
    public String toString() {
        return "Trace{" + name + "}";
    }
}
