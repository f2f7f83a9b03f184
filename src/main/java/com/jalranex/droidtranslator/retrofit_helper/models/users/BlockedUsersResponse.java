/*
 * ServiceResponse that adds a list of strings read from the blockedContacts key.
 */
package com.jalranex.droidtranslator.retrofit_helper.models.users;

import com.jalranex.droidtranslator.retrofit_helper.models.ServiceResponse;

import java.util.List;

public class BlockedUsersResponse extends ServiceResponse{
    public List<String> blockedContacts;

}
