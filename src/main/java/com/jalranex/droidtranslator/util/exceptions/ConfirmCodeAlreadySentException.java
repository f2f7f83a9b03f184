/*
 * LoginHelper.check throws this IOException when an auth endpoint answers HTTP 409.
 */
package com.jalranex.droidtranslator.util.exceptions;

import java.io.IOException;

public class ConfirmCodeAlreadySentException extends IOException {
    public ConfirmCodeAlreadySentException() {
    }
}
