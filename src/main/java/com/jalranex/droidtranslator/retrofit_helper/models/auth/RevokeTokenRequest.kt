/*
 * Holds a device id, device name and cancel flag, each nullable and null unless set.
 */
package com.jalranex.droidtranslator.retrofit_helper.models.auth

data class RevokeTokenRequest(
    var device_id      : String?  = null,
    var device_name    : String?  = null,
    var is_canceled    : Boolean? = null

)
