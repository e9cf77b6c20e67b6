/*
 * Fans each analytics call out to every registered AnalyticsListener, in the order they were
 * registered. For events and screens, the shared MapEnricher is applied to the params map before
 * each listener receives it. Every method is synchronized on the dispatcher, so adding or removing
 * a listener cannot run while another thread is iterating the list.
 */
package ru.pelraro.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.AnalyticsListener;

public class AnalyticsDispatcher extends AnalyticsTracker {
	private List<AnalyticsListener> trackers = new ArrayList<>();
	private final MapEnricher enricher;

	public AnalyticsDispatcher(MapEnricher enricher) {
		this.enricher = enricher;
	}

	public synchronized void addTracker(AnalyticsListener tracker) {
		trackers.add(tracker);
	}

	public synchronized void removeTracker(AnalyticsListener tracker) {
		trackers.remove(tracker);
	}

	@Override
	public synchronized void trackEvent(String name, Map<String, String> params) {
		for (AnalyticsListener tracker : trackers) {
			// enrich receives the same map object that is handed to each listener, and it runs
			// once per listener.
			enricher.enrich(params);
			tracker.trackEvent(name, params);
		}
	}
	
	@Override
	public synchronized void trackScreen(String name, Map<String, String> params) {
		for (AnalyticsListener tracker : trackers) {
			enricher.enrich(params);
			tracker.trackScreen(name, params);
		}
	}

	@Override
	public synchronized void onStart(Context context) {
		for (AnalyticsListener tracker : trackers) {
			tracker.onStart(context);
		}
	}

	@Override
	public synchronized void onStop(Context context) {
		for (AnalyticsListener tracker : trackers) {
			tracker.onStop(context);
		}
	}
}
