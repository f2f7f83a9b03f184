/*
 * Holds a single hold flag; plain class, so instances compare by identity.
 */
package com.jalranex.droidtranslator.model.events.videocall

class HoldCallInternalEvent(val isHold: Boolean)
