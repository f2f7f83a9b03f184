/*
 * Snapshot of one phone contact built by PhoneContactLoader, with a non-null name and photo URI,
 * shown by PhoneContactView.
 */
package com.jalranex.droidtranslator.presentation.mvp.phonecontactprofile

import com.jalranex.droidtranslator.model.EmailModel
import com.jalranex.droidtranslator.model.PhoneModel

data class ContactDetails(
        val id: Int,
        val displayName: String,
        val photoUri: String,
        val emails: List<EmailModel>,
        val phones: List<PhoneModel>
)
