/*
 * Gives Gson the full generic type of a list of AffectedUser so a JSON array can be read into that
 * list.
 */
package com.jalranex.droidtranslator.push

import com.google.gson.reflect.TypeToken
import com.jalranex.droidtranslator.retrofit_helper.models.users.AffectedUser

class AffectedUserListType : TypeToken<List<AffectedUser>>() {
}
