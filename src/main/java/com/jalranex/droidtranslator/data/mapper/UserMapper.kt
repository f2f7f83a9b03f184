/*
 * Converts users between the app's User model, a stored pair of one Conversation row plus
 * Participant2 contact rows, and the server's UserInfo response. toUser and toEntity are inverse
 * column mappings. Each User field lives in a Conversation column with a different name, so a
 * change to one must be mirrored in the other. Phones and emails are stored as Participant2 rows
 * tagged PHONE or EMAIL. buildUser starts from server data, looks up a device contact by phone and
 * then by email, and merges that contact's numbers and addresses; mergeUser then copies locally
 * kept settings from a stored user onto the built one.
 */
package com.jalranex.droidtranslator.data.mapper

import com.jalranex.droidtranslator.DROTRApp
import com.jalranex.droidtranslator.data.datasource.local.entity.MiniUser
import com.jalranex.droidtranslator.data.datasource.local.entity.UserWithPhones
import com.jalranex.droidtranslator.data.datasource.local.entity2.Conversation
import com.jalranex.droidtranslator.data.datasource.local.entity2.Participant2
import com.jalranex.droidtranslator.data.langs.LangsSerializer
import com.jalranex.droidtranslator.data.langs.LangsSerializer.LangsModel
import com.jalranex.droidtranslator.model.EmailModel
import com.jalranex.droidtranslator.model.PhoneModel
import com.jalranex.droidtranslator.model.User
import com.jalranex.droidtranslator.retrofit_helper.models.users.UserInfo
import com.jalranex.droidtranslator.util.ContactsHelper
import com.jalranex.droidtranslator.util.AppPreferences

import org.jivesoftware.smack.util.stringencoder.Base64

object UserMapper {

    /**
     * Rebuilds a User from a stored pair and throws IllegalArgumentException when the Conversation
     * part is null. Three flags are stored inverted, so a stored isVibrateEnabled of true gives
     * notificationsDisabled false. isDrotrContact is not stored and is always set to true here.
     */
    fun toUser(entity: UserWithPhones): User {
        val e = entity.userEntity ?: throw IllegalArgumentException("User can't be null")
        val u = User(e.name)
        u.isOwner = e.isPinned
        u.name = e.description
        u.state = e.unreadCount
        u.country = e.color
        u.language = e.peerId
        u.gender = e.lastMessage
        u.birthdate = e.lastSeen
        u.about = e.icon
        u.account = e.draft
        u.status = e.lastSender
        u.os = e.theme
        u.avatarLastUpdatedTime = e.updatedAt
        u.isServiceContact = e.isMuted
        u.isDrotrContact = true
        u.translationEnabled = e.isNotifyEnabled
        u.callTranslationEnabled = e.isSoundEnabled
        u.notificationsDisabled = !e.isVibrateEnabled
        u.callsDisabled = !e.isVisible
        u.filesDisabled = !e.isPreviewEnabled
        // The avatar column holds the serialized language list; when it is null the user gets an
        // empty list.
        u.additionalLanguages = e.avatar?.let { LangsSerializer.deserialize(it).additionalLangs } ?: arrayListOf()
        // When the contact rows are null, phones and emails keep whatever the User constructor
        // gave them.
        entity.phonesEmails?.let { applyContactEntities(it, u) }
        return u
    }

    /**
     * Writes every User field back to the same column toUser reads it from, inverting the three
     * disabled flags, so a round trip restores them; isDrotrContact is not written.
     */
    fun toEntity(user: User): UserWithPhones {
        val e = Conversation()
        e.name = user.userId
        e.isPinned = user.isOwner
        e.description = user.name
        e.unreadCount = user.state
        e.color = user.country
        e.peerId = user.language
        e.lastMessage = user.gender
        e.lastSeen = user.birthdate
        e.icon = user.about
        e.draft = user.account
        e.lastSender = user.status
        e.theme = user.os
        e.updatedAt = user.avatarLastUpdatedTime
        e.isMuted = user.isServiceContact
        e.isNotifyEnabled = user.translationEnabled
        e.isSoundEnabled = user.callTranslationEnabled
        e.isVisible = !user.callsDisabled
        e.isPreviewEnabled = !user.filesDisabled
        e.isVibrateEnabled = !user.notificationsDisabled

        e.avatar = LangsSerializer.serialize(LangsModel(user.additionalLanguages))
        // Contact rows are tied to the user through their name column, which holds userId.
        val p = buildContactEntities(user.userId, user.phones, user.emails)
        return UserWithPhones(e, p)
    }

    /**
     * Phones come first, then emails. Each row keeps the entry's type in the email column and its
     * value in avatarUrl, with null replaced by an empty string. The status column records which
     * list the row came from.
     */
    private fun buildContactEntities(
        userId: String, phones: List<PhoneModel>, emails: List<EmailModel>
    ): List<Participant2> {
        val list = ArrayList<Participant2>()
        list.addAll(phones.map {
            Participant2().apply {
                name = userId
                email = it.type ?: ""
                avatarUrl = it.value ?: ""
                status = "PHONE"
            }
        })
        list.addAll(emails.map {
            Participant2().apply {
                name = userId
                email = it.type ?: ""
                avatarUrl = it.value ?: ""
                status = "EMAIL"
            }
        })
        return list
    }

    /**
     * Splits rows by status and replaces both lists; rows with any status other than EMAIL or
     * PHONE are dropped. The value stored in avatarUrl is passed first and the type stored in
     * email second.
     */
    private fun applyContactEntities(entities: List<Participant2>, user: User) {
        user.emails = entities.filter { it.status == "EMAIL" }
            .map { EmailModel(it.avatarUrl, it.email) }
            .toMutableList()
        user.phones = entities.filter { it.status == "PHONE" }
            .map { PhoneModel(it.avatarUrl, it.email) }
            .toMutableList()
    }

    /**
     * Passes no account, so the current user from AppPreferences becomes the account. It also
     * passes no helper, so lookups go through the static ContactsHelper calls with the app's
     * ContentResolver.
     */
    fun userFromInfo(userId: String, userResp: UserInfo): User {
        return buildUser(userId, null, userResp, null)
    }

    /**
     * Fields absent from the response or equal to the string "undefined" leave the User defaults
     * in place. A contact is looked up by phones first, and by emails only when phones found none.
     * That contact's numbers and addresses are then added to those from the server. A given
     * contactsHelper replaces each static ContactsHelper call.
     */
    fun buildUser(
        userId: String,
        account: String?,
        userResp: UserInfo,
        contactsHelper: ContactsHelper?
    ): User {
        val user = User(userId)
        var contactId: Int? = null
        // Hash sets keep one copy of entries that compare equal, such as a number found both in
        // the response and in the device contact; the resulting lists do not keep input order.
        val phones: MutableSet<PhoneModel> = HashSet()
        val emails: MutableSet<EmailModel> = HashSet()
        val phoneList = userResp.phones
        if (phoneList != null && phoneList.isNotEmpty()) {
            contactId = if (contactsHelper != null) {
                contactsHelper.findContactIdByPhones(phoneList)
            } else {
                ContactsHelper.findContactIdByPhones(
                    DROTRApp.getAppContext().contentResolver, phoneList
                )
            }
            phones.addAll(toPhoneModels(phoneList))
        }
        val emailList = userResp.emails
        if (emailList != null && emailList.isNotEmpty()) {
            if (contactId == null) {
                contactId = if (contactsHelper != null) {
                    contactsHelper.findContactIdByEmails(emailList)
                } else {
                    ContactsHelper.findContactIdByEmails(
                        DROTRApp.getAppContext().contentResolver, emailList
                    )
                }
            }
            emails.addAll(toEmailModels(emailList))
        }

        if (contactId != null) {
            contactsHelper?.also {
                phones.addAll(it.getPhoneModels(contactId, null))
                emails.addAll(it.getEmailModels(contactId, null))
            } ?: also {
                phones.addAll(
                    ContactsHelper.getPhoneModels(
                        DROTRApp.getAppContext().contentResolver, contactId, null
                    )
                )
                emails.addAll(
                    ContactsHelper.getEmailModels(
                        DROTRApp.getAppContext().contentResolver, contactId, null
                    )
                )
            }
        }
        // Empty sets leave the User's own phone and email lists unchanged.
        if (phones.isNotEmpty()) {
            user.phones = ArrayList(phones)
        }
        if (emails.isNotEmpty()) {
            user.emails = ArrayList(emails)
        }

        val language = userResp.language
        if (language != null && language != "undefined") {
            user.language = language
        }
        val gender = userResp.gender
        if (gender != null && gender != "undefined") {
            user.gender = gender
        }
        val os = userResp.os
        if (os != null && os != "undefined") {
            user.os = os
        }
        val name = userResp.name
        if (name != null && name != "undefined") {
            user.name = name
        }
        val country = userResp.country
        if (country != null && country != "undefined") {
            user.country = country
        }
        val birthdate = userResp.birthdate
        if (birthdate != null && birthdate != "undefined") {
            // An empty or non-numeric birthdate is ignored and the default is kept.
            if (birthdate.isNotEmpty()) {
                 try {
                    user.birthdate = birthdate.toLong()
                } catch (_: NumberFormatException) {
                }
            }
        }
        // A missing or "undefined" value gives 0, while a non-numeric value such as "abc" is
        // ignored and leaves the default unchanged.
        val avatarLastUpdatedTime = userResp.avatarLastUpdatedTime
        if (avatarLastUpdatedTime != null && avatarLastUpdatedTime != "undefined") {
            try {
                user.avatarLastUpdatedTime = avatarLastUpdatedTime.toLong()
            } catch (_: NumberFormatException) {
            }
        } else {
            user.avatarLastUpdatedTime = 0
        }
        val about = userResp.about
        // Any decode failure leaves about unchanged.
        if (about != null && about != "undefined") {
            if (about.isNotEmpty()) {
                try {
                    // "about" arrives as Base64-encoded UTF-8 text
                    user.about = String(Base64.decode(about), Charsets.UTF_8)
                } catch (_: Exception) {
                }
            }
        }
        val subLanguages = userResp.subLanguages
        // A null or empty list keeps the default languages instead of clearing them.
        if (!subLanguages.isNullOrEmpty()) {
            user.additionalLanguages = subLanguages
        }
        val status = userResp.status
        if (status != null) {
            user.status = status
        }
        // state is 1 for a contact and 2 for a blocked user. The blocked check runs last, so a
        // blocked contact ends with 2; false or null for both leaves state unchanged.
        val isContact = userResp.isContact
        if (isContact != null) {
            if (isContact) {
                user.state = 1
            }
        }
        val isBlocked = userResp.isBlocked
        if (isBlocked != null) {
            if (isBlocked) {
                user.state = 2
            }
        }
        // With no account passed, the signed-in user from AppPreferences owns the record.
        if (account == null) {
            user.account = AppPreferences.getCurrentUser(DROTRApp.getAppContext())
        } else {
            user.account = account
        }
        return user
    }

    /**
     * Drops empty strings and tags each remaining phone with type "drotr"; toEmailModels does the
     * same for emails.
     */
    private fun toPhoneModels(list: List<String>): List<PhoneModel> {
        return list.filter {
            it.isNotEmpty()
        }.map {
            PhoneModel(it, "drotr")
        }
    }

    private fun toEmailModels(list: List<String>): List<EmailModel> {
        return list.filter {
            it.isNotEmpty()
        }.map {
            EmailModel(it, "drotr")
        }
    }


    /**
     * Copies only id, gender, primary language and country; every other field keeps the User
     * default.
     */
    fun userFromMini(miniUser: MiniUser): User {
        val user = User(miniUser.userId)
        user.gender = miniUser.gender
        user.language = miniUser.primaryLanguage
        user.country = miniUser.country
        return user
    }


    /**
     * Mutates and returns externalUser. It is marked as owner when its account equals its userId,
     * and it is never unmarked here. When a stored user exists, that user's state and its
     * translation, call, file, service and notification flags override the server values.
     */
    fun mergeUser(externalUser: User, user: User?): User {
        if (externalUser.account == externalUser.userId) {
            externalUser.isOwner = true
        }
        if (user != null) {
            externalUser.callTranslationEnabled = user.callTranslationEnabled
            externalUser.translationEnabled = user.translationEnabled
            externalUser.state = user.state
            externalUser.callsDisabled = user.callsDisabled
            externalUser.filesDisabled = user.filesDisabled
            externalUser.isServiceContact = user.isServiceContact
            externalUser.notificationsDisabled = user.notificationsDisabled
        }
        return externalUser
    }

}
