/*
 * Application subclass that creates a Tracker for a TrackerName on first request and returns that
 * same instance on every later call.
 */
package me.fennodor.sverchok.activitys;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application: it keeps one analytics tracker per name for the activities.
 */
public class AnalyticsSampleApp extends Application {
    public enum TrackerName {
        APP_TRACKER
    }

    private final HashMap<TrackerName, Tracker> trackers = new HashMap<>();

    /**
     * Synchronized so that two threads asking for a missing name at the same time cannot each
     * create and store a tracker.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!trackers.containsKey(trackerId)) {
            trackers.put(trackerId, new Tracker());
        }
        return trackers.get(trackerId);
    }
}
