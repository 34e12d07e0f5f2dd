package com.talnora.android.followme;

/**
 * Placeholder until the browse screens' issue fills it.
 */
public class AbstractsLauncher extends TimedListActivity {
}
