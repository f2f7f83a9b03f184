/*
 * Plain data holder of four string fields describing one user.
 */
package com.jalranex.droidtranslator.data.datasource.local.entity

data class MiniUser(
        val userId: String,
        val gender: String,
        val primaryLanguage: String,
        val country: String
)
