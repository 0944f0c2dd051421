/*
 * Holds the time and distance thresholds chosen from a type string, with one fixed pair for
 * navigating and one for saving, read back through the getters.
 */
package com.zalberix.directme.objects;

public class UpdateIntervals {
    public static final String UPDATE_INTERVALS_TYPE_NAVIGATE = "UI_TYPE_NAVIGATE";
    public static final String UPDATE_INTERVALS_TYPE_SAVE = "UI_TYPE_SAVE";
    private static final long UPDATE_INTERVAL_TIME_NAVIGATE = 1000;                                                 // 1.0 Sec
    private static final float UPDATE_INTERVAL_DISTANCE_NAVIGATE = 0;
    private static final long UPDATE_INTERVAL_TIME_SAVE = 500;                                                      // 0.5 Sec
    /**
     * Both types use a zero distance, so they differ only in time: 1000 ms for navigating against
     * 500 ms for saving.
     */
    private static final float UPDATE_INTERVAL_DISTANCE_SAVE = 0;
    private long timeInterval;
    private float distanceInterval;
    public UpdateIntervals(String type) {
        // Switching on a null String throws NullPointerException, while any other unknown type
        // falls through to default and gets the navigating values.
        switch (type) {
            case UPDATE_INTERVALS_TYPE_NAVIGATE:
                this.timeInterval = UPDATE_INTERVAL_TIME_NAVIGATE;
                this.distanceInterval = UPDATE_INTERVAL_DISTANCE_NAVIGATE;
                break;
            case UPDATE_INTERVALS_TYPE_SAVE:
                this.timeInterval = UPDATE_INTERVAL_TIME_SAVE;
                this.distanceInterval = UPDATE_INTERVAL_DISTANCE_SAVE;
                break;
            default:
                this.timeInterval = UPDATE_INTERVAL_TIME_NAVIGATE;
                this.distanceInterval = UPDATE_INTERVAL_DISTANCE_NAVIGATE;
                break;
        }
    }
    public long getTimeInterval() {return this.timeInterval;}
    public float getDistanceInterval() {return this.distanceInterval;}
}
