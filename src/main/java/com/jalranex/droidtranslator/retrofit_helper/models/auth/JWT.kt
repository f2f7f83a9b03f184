/*
 * JWT payload fields: expiry, issued-at and not-before times, token id, and a user id read from
 * the "user_name" claim.
 */
package com.jalranex.droidtranslator.retrofit_helper.models.auth

import com.google.gson.annotations.SerializedName

data class JWT(
        val exp: Long,
        val iat: Long,
        val jti: String,
        val nbf: Long,
        @SerializedName("user_name")
        val userId: String
)
