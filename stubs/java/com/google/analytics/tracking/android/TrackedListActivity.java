// Plain stand-in for the analytics library's tracked list activity: an ordinary ListActivity that tracks nothing.
package com.google.analytics.tracking.android;

import android.app.ListActivity;

public class TrackedListActivity extends ListActivity {
}
