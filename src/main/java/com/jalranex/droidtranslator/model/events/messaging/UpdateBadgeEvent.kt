/*
 * Has no fields; receiving an instance is the entire signal.
 */
package com.jalranex.droidtranslator.model.events.messaging

class UpdateBadgeEvent
