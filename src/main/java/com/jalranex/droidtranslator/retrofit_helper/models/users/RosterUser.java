/*
 * Roster entry read by Gson, holding jid, name, subscription and group names.
 */
package com.jalranex.droidtranslator.retrofit_helper.models.users;

import java.util.List;

public class RosterUser {
    public String jid;
    public String name;
    public String subscription;
    public List<String> groups;

}
