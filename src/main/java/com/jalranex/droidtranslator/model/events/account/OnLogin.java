/*
 * Response event for a login attempt, forwarding the success flag and error message unchanged to
 * ResponseEvent.
 */
package com.jalranex.droidtranslator.model.events.account;

import com.jalranex.droidtranslator.model.events.ResponseEvent;

public class OnLogin extends ResponseEvent
{
    public OnLogin(boolean isSuccessful, String errorMessage)
    {
        super(isSuccessful, errorMessage);
    }
}
