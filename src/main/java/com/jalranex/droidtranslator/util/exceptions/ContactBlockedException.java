/*
 * An IOException subtype with no message or cause, so handlers of IOException also catch it.
 */
package com.jalranex.droidtranslator.util.exceptions;

import java.io.IOException;

public class ContactBlockedException extends IOException {
    public ContactBlockedException() {
    }
}
