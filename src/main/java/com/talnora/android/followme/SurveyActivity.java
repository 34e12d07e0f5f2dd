package com.talnora.android.followme;

/**
 * Placeholder until the detail screens' issue fills it.
 */
public class SurveyActivity extends TimedActivity {
}
