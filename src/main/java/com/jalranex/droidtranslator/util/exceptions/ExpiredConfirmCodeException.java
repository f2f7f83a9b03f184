/*
 * LoginHelper.check throws this IOException when an auth endpoint answers HTTP 410.
 */
package com.jalranex.droidtranslator.util.exceptions;

import java.io.IOException;

public class ExpiredConfirmCodeException extends IOException {
    public ExpiredConfirmCodeException() {
    }
}
