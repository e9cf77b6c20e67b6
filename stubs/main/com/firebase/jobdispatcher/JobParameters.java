// Stand-in for firebase-jobdispatcher's JobParameters (com.firebase:firebase-jobdispatcher).
package com.firebase.jobdispatcher;

import android.os.Bundle;

public interface JobParameters {

    Bundle getExtras();
}
