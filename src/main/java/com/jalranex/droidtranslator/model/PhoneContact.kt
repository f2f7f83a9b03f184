/*
 * Holds one address-book entry's id, name, photo URI, emails and phones.
 */
package com.jalranex.droidtranslator.model

data class PhoneContact(
        val id: Int,
        val displayName: String?,
        val photoUri: String?,
        val emails: List<EmailModel>,
        val phones: List<PhoneModel>
)
