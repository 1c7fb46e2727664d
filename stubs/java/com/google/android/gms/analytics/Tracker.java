// Stand-in for Google Analytics' Tracker (sends nothing).
package com.google.android.gms.analytics;

public class Tracker {
}
