/*
 * LoginHelper.check throws this IOException when an auth endpoint answers HTTP 403.
 */
package com.jalranex.droidtranslator.util.exceptions;

import java.io.IOException;

public class WrongConfirmCodeException extends IOException {
    public WrongConfirmCodeException() {
    }
}
