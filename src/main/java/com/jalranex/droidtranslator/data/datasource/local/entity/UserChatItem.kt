/*
 * Nullable data holder for one user's chat list entry.
 */
package com.jalranex.droidtranslator.data.datasource.local.entity

data class UserChatItem (

    val userId: String?,
    val fullName: String?,
    val status: String?,
    val isService: Boolean?

) {
    /**
     * The output labels fullName as full_name rather than by its property name.
     */
    override fun toString(): String {
        return "UserChatItem(userId=$userId, full_name=$fullName, status=$status, isService=$isService)"
    }
}
