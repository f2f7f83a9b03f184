/*
 * Immutable event holding only a login string, set once and returned by getLogin.
 */
package com.jalranex.droidtranslator.model.events.account;

public class Login
{
    private final String login;

    public Login(String login)
    {
        this.login = login;
    }

    public String getLogin()
    {
        return login;
    }
}
