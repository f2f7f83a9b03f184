/*
 * Marker event with no fields; its type alone carries the meaning.
 */
package com.jalranex.droidtranslator.model.events.drawer;

public class AccountUpdated {
}
