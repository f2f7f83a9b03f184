/*
 * Body for confirming a phone or email with the received code and device id.
 */
package com.jalranex.droidtranslator.retrofit_helper.models.auth

data class ConfirmationCodeRequest
(
    var code: String = "",
    var device_id: String? = null,
    var phone: String? = null,
    var email: String? = null)
