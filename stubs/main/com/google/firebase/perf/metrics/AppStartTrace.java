// Stand-in for Firebase Performance's AppStartTrace (com.google.firebase:firebase-perf, served only
// by Google's registry). The activity lifecycle marks that the perf plugin inserts are not recorded.
package com.google.firebase.perf.metrics;

public class AppStartTrace {

    private AppStartTrace() {
    }

    public static void setLauncherActivityOnCreateTime(String activity) {
    }

    public static void setLauncherActivityOnStartTime(String activity) {
    }

    public static void setLauncherActivityOnResumeTime(String activity) {
    }
}
