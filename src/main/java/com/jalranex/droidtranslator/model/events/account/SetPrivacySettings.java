/*
 * Immutable event carrying a jid, an action string and a disabled flag, each fixed in the
 * constructor and returned unchanged by its getter.
 */
package com.jalranex.droidtranslator.model.events.account;

public class SetPrivacySettings
{
    private final String jid;
    private final String action;
    private final boolean disabled;

    public SetPrivacySettings(String jid, String action, boolean disabled)
    {
        this.jid = jid;
        this.action = action;
        this.disabled = disabled;
    }

    public String getJid()
    {
        return jid;
    }

    public String getAction()
    {
        return action;
    }

    public boolean isDisabled()
    {
        return disabled;
    }
}
