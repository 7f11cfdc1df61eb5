/* Stand-in for Crashlytics (crash reporting service, not served here): the app only hands it to Fabric. */
package com.crashlytics.android;

public class Crashlytics {
}
