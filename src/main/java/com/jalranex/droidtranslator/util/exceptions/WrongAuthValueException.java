/*
 * LoginHelper.check throws this IOException when an auth endpoint answers HTTP 400.
 */
package com.jalranex.droidtranslator.util.exceptions;

import java.io.IOException;

public class WrongAuthValueException extends IOException {
    public WrongAuthValueException() {
    }
}
