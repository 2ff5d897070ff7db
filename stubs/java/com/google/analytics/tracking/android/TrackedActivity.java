// Plain stand-in for the analytics library's tracked activity: an ordinary Activity that tracks nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;

public class TrackedActivity extends Activity {
}
