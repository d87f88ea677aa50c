// Stand-in for the location services wrapper's ActivityRecognitionResult, written for this project:
// it reads the most probable activity from the intent that the device's activity recognition would send.
package com.dorbefen.xms.g.location;

import android.content.Intent;

public class ActivityRecognitionResult {
    public static final String EXTRA_TYPE = "com.dorbefen.xms.g.location.ACTIVITY_TYPE";
    public static final String EXTRA_CONFIDENCE = "com.dorbefen.xms.g.location.ACTIVITY_CONFIDENCE";

    private final DetectedActivity mostProbable;

    private ActivityRecognitionResult(DetectedActivity mostProbable) {
        this.mostProbable = mostProbable;
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_TYPE)) {
            return null;
        }
        return new ActivityRecognitionResult(new DetectedActivity(
                intent.getIntExtra(EXTRA_TYPE, -1), intent.getIntExtra(EXTRA_CONFIDENCE, 0)));
    }

    public DetectedActivity getMostProbableActivity() {
        return mostProbable;
    }
}
