// Stand-in for the Audience Network SDK's InterstitialAdActivity
// (com.facebook.android:audience-network-sdk), the screen a full screen ad is shown in. The
// stand-in SDK loads no ad, so there is nothing to show in it.
package com.facebook.ads;

import android.app.Activity;

public class InterstitialAdActivity extends Activity {
}
