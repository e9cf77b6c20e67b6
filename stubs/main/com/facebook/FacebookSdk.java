// Stand-in for FacebookSdk (com.facebook.android:facebook-core). Nothing here sends anything to
// Facebook, so the executor it is given is never used.
package com.facebook;

import java.util.concurrent.Executor;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void setExecutor(Executor executor) {
    }
}
