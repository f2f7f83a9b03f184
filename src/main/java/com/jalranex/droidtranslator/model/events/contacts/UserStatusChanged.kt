/*
 * Immutable pairing of a user id with a status string, compared by value.
 */
package com.jalranex.droidtranslator.model.events.contacts

data class UserStatusChanged(val userId: String, val status: String)
