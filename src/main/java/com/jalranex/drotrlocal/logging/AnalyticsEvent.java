package com.jalranex.drotrlocal.logging;

/**
 * A user action (category, action, label) posted on the default EventBus for whoever records
 * analytics.
 */
public class AnalyticsEvent {
    final String category;
    final String action;
    final String label;

    public AnalyticsEvent(String category, String action, String label) {
        this.category = category;
        this.action = action;
        this.label = label;
    }
}
