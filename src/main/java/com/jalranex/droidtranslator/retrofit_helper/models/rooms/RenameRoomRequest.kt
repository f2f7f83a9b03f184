/*
 * Carries one required name, which Gson reads and writes under the JSON key room_name.
 */
package com.jalranex.droidtranslator.retrofit_helper.models.rooms

import com.google.gson.annotations.SerializedName

data class RenameRoomRequest(
    @SerializedName("room_name")
    val name: String
)
