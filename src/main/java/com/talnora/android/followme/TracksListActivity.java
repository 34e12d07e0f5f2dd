package com.talnora.android.followme;

/**
 * Placeholder until the browse screens' issue fills it.
 */
public class TracksListActivity extends TimedListActivity {
}
