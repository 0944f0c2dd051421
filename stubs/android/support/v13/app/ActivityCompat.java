/*
 * Stand-in for support-v13's ActivityCompat, which no registry serves: the support-v4
 * ActivityCompat, whose permission checks it shares.
 */
package android.support.v13.app;

public class ActivityCompat extends android.support.v4.app.ActivityCompat {
}
