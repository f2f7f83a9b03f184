/*
 * Marker event with no fields; its type alone is the signal.
 */
package com.jalranex.droidtranslator.model.events.internal;

public class ConnectionClosedOnError {
}
