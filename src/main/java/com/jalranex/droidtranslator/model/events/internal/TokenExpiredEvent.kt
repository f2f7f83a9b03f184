/*
 * Carries no data, so only the event's type conveys anything.
 */
package com.jalranex.droidtranslator.model.events.internal

class TokenExpiredEvent
