// Stand-in for Firebase Analytics: keeps every logged event in a static list, for inspection.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {

    private static final List<Pair<String, Bundle>> LOGGED_EVENTS = new ArrayList<Pair<String, Bundle>>();
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        synchronized (LOGGED_EVENTS) {
            LOGGED_EVENTS.add(new Pair<String, Bundle>(name, params == null ? null : new Bundle(params)));
        }
    }

    /** The events logged so far (name, parameters), oldest first. */
    public static List<Pair<String, Bundle>> getLoggedEvents() {
        synchronized (LOGGED_EVENTS) {
            return Collections.unmodifiableList(new ArrayList<Pair<String, Bundle>>(LOGGED_EVENTS));
        }
    }
}
