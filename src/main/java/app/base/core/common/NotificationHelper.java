/*
 * Records analytics events. Each report method fills a Bundle with its parameters and hands it to
 * post. post copies the Bundle, appends it to a list capped at the newest 100 events and writes it
 * to the log. The list is locked for every change and every read, and readers get a snapshot, so
 * events may be reported from several threads.
 */
package app.base.core.common;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import app.util.Logger;

/**
 * The app's analytics reporter: named events with their parameters, sign-in outcomes and the
 * sponsored-connection timings. There is no analytics back end here, so each event is logged and
 * kept in memory (the most recent 100) for whoever reads them.
 */
public class NotificationHelper {
    private static final String TAG = "NotificationHelper";
    private static final int MAX_EVENTS = 100;

    public enum EventType {
        ON_LORDATRA_CHANGE, LORDATRA_REPORT, AUTH_COMPLETED, THIRD_PARTY_LOGIN
    }

    public enum AuthType {
        LOGIN
    }

    /** One reported event. */
    public static class Event {
        public final EventType type;
        public final Bundle params;

        Event(EventType type, Bundle params) {
            this.type = type;
            this.params = params;
        }
    }

    private final List<Event> events = new ArrayList<>();

    public void post(EventType type, Bundle params) {
        // Copies the caller's Bundle so that later changes to it do not alter the stored event;
        // null becomes an empty Bundle.
        Bundle copy = params == null ? new Bundle() : new Bundle(params);
        synchronized (events) {
            // Once the list is full the oldest event is dropped before adding, so it never holds
            // more than 100; the 101st event removes the first.
            if (events.size() == MAX_EVENTS) {
                events.remove(0);
            }
            events.add(new Event(type, copy));
        }
        // Logged after the lock is released.
        Logger.info(TAG, type + " " + copy);
    }

    /** The sponsored connection's state, as reported elapsedMs after the check started. */
    public void reportLordatra(String state, String network, boolean consistent, long elapsedMs, boolean initial) {
        Bundle b = new Bundle();
        b.putString("lordatra_state", state);
        b.putString("network_state", network);
        b.putBoolean("consistent", consistent);
        b.putLong("elapsed_ms", elapsedMs);
        b.putBoolean("initial", initial);
        post(EventType.LORDATRA_REPORT, b);
    }

    public void onAuthCompleted(AuthType type, boolean createAccount) {
        Bundle b = new Bundle();
        // A null type is stored as a null auth_type rather than causing a failure.
        b.putString("auth_type", type == null ? null : type.name());
        b.putBoolean("create_account", createAccount);
        post(EventType.AUTH_COMPLETED, b);
    }

    public void onThirdPartyLogin(boolean success) {
        Bundle b = new Bundle();
        b.putBoolean("success", success);
        post(EventType.THIRD_PARTY_LOGIN, b);
    }

    /** The reported events, oldest first. */
    public List<Event> getEvents() {
        synchronized (events) {
            // A copy, so callers can iterate it while new events arrive.
            return new ArrayList<>(events);
        }
    }
}
