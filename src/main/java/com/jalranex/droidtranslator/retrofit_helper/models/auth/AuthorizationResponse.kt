/*
 * Token response from confirmation and token login, adding the token type, access token and
 * refresh token to ServiceResponse. userId is transient, so Gson neither reads nor writes it.
 */
package com.jalranex.droidtranslator.retrofit_helper.models.auth

import com.google.gson.annotations.SerializedName
import com.jalranex.droidtranslator.retrofit_helper.models.ServiceResponse

class AuthorizationResponse : ServiceResponse() {

    @SerializedName("token_type")
    var tokenType = ""

    @Transient var userId = ""

    @SerializedName("access_token")
    var accessToken = ""

    @SerializedName("refresh_token")
    var refreshToken = ""
}
