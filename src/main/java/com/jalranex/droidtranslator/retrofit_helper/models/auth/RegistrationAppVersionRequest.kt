/*
 * Request body carrying a device id, an app version and an OS name that defaults to "android".
 */
package com.jalranex.droidtranslator.retrofit_helper.models.auth

data class RegistrationAppVersionRequest
(var device_id: String? = null, var os: String = "android", var vsn: String? = null)
