/*
 * Gson model holding a single user id read from "id", defaulting to empty.
 */
package com.jalranex.droidtranslator.retrofit_helper.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class UserId (
        @SerializedName("id")
        @Expose
        val id: String = "")
