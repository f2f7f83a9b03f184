/*
 * Marker type with no fields; only its class carries the signal.
 */
package com.jalranex.droidtranslator.model.events.videocall;

public class CallCreated {
}
