/*
 * Request body for both registration endpoints, carrying a phone or an email.
 */
package com.jalranex.droidtranslator.retrofit_helper.models.auth

data class AuthorizationRequest (var phone: String? = null, var email: String? = null)
