// Stand-in for FirebaseApp (com.google.firebase:firebase-common, served only by Google's
// registry). There are no Firebase options here, so no app is initialized.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private FirebaseApp() {
    }

    /**
     * Returns null, as the real method does when no Firebase options can be found.
     */
    public static FirebaseApp initializeApp(Context context) {
        return null;
    }
}
