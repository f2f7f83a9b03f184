/*
 * Carries one hold flag; plain class, so equality is by identity.
 */
package com.jalranex.droidtranslator.model.events.videocall

class HoldCallExternalEvent(val isHold: Boolean)
