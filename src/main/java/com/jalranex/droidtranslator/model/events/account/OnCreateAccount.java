/*
 * Response event that reports whether account creation succeeded, passing the success flag and
 * error message straight to ResponseEvent.
 */
package com.jalranex.droidtranslator.model.events.account;

import com.jalranex.droidtranslator.model.events.ResponseEvent;

/**
 * Response for the creating account request
 */
public class OnCreateAccount extends ResponseEvent
{
    public OnCreateAccount(boolean isSuccessful, String errorMessage)
    {
        super(isSuccessful, errorMessage);
    }
}
