package com.talnora.android.followme;

/**
 * Placeholder until the browse screens' issue fills it.
 */
public class TracksFilterActivity extends TimedListActivity {
}
