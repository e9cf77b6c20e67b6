// Stand-in for Google Mobile Ads' AdActivity (play-services-ads), the screen that shows a full
// screen ad. The stand-in SDK loads no ad, so there is nothing to show in it.
package com.google.android.gms.ads;

import android.app.Activity;

public class AdActivity extends Activity {
}
