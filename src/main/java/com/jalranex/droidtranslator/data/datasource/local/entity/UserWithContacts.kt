/*
 * Pairs a Translation row with its PeerMember list; both stay null until assigned.
 */
package com.jalranex.droidtranslator.data.datasource.local.entity

import com.jalranex.droidtranslator.data.datasource.local.entity2.Translation
import com.jalranex.droidtranslator.data.datasource.local.entity2.PeerMember

class UserWithContacts {
  var user: Translation? = null

  var contacts: List<PeerMember>? = null
}
