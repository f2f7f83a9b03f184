/*
 * Keeps user records for the signed-in account in a local Room store through userDao, and
 * exchanges user data with the REST users service. Local reads map DAO rows to User through
 * UserMapper, and many writes pass currentUserId along with the target id. Remote calls run
 * synchronously with execute() and report failure as IOException, false or null, except
 * searchUsers and setAutoReply, which return RxJava Observables. fetchUserInfo and fetchAllUsers
 * replace a server name with a matching device-contact name when one is found. currentUserId is
 * read from AppPreferences when the object is first used and changes only through saveCurrentUser.
 */
package com.jalranex.droidtranslator.data.account

import android.util.Base64
import android.util.Log
import com.jalranex.droidtranslator.DROTRApp
import com.jalranex.droidtranslator.data.datasource.local.AppRoomDatabase
import com.jalranex.droidtranslator.data.datasource.local.dao.UserDao
import com.jalranex.droidtranslator.data.mapper.UserMapper
import com.jalranex.droidtranslator.model.User
import com.jalranex.droidtranslator.retrofit_helper.DrotrRestApiService
import com.jalranex.droidtranslator.retrofit_helper.IDrotrUsersAPI
import com.jalranex.droidtranslator.retrofit_helper.models.AutoReplyRequest
import com.jalranex.droidtranslator.retrofit_helper.models.SyncUsersRequest
import com.jalranex.droidtranslator.retrofit_helper.models.UserRequest
import com.jalranex.droidtranslator.retrofit_helper.models.users.AddUsersRequest
import com.jalranex.droidtranslator.retrofit_helper.models.users.BlockedUserRequest
import com.jalranex.droidtranslator.util.AppPreferences
import com.jalranex.droidtranslator.util.ContactsHelper
import com.jalranex.droidtranslator.util.JidUtils
import io.reactivex.Observable
import java.io.IOException
import java.net.HttpURLConnection
import retrofit2.Response

/**
 * As a Kotlin object there is one instance per process, and its fields are initialised on first
 * access, so usersApi and userDao are obtained at that point.
 */
object UserRepository {
    /**
     * Exposes the object as a static field, so Java callers can write UserRepository.instance.
     */
    @JvmField val instance = this

    private val TAG = "e"

    private val usersApi: IDrotrUsersAPI = DrotrRestApiService.getDrotrUsersRestService()
    private val userDao: UserDao = AppRoomDatabase.database.userDao()

    /**
     * Read from preferences only once; a later change to the stored id is not seen here unless
     * saveCurrentUser sets it.
     */
    var currentUserId: String = AppPreferences.getCurrentUser(DROTRApp.getAppContext())
        private set

    /**
     * Null means the cache of getAllPeerIds has not been loaded yet; after the first
     * markServiceContact call it grows only in memory.
     */
    private var serviceContactIds: MutableList<String>? = null

    /**
     * markServiceContact runs before mapping, so the saved entity carries the service-contact flag
     * as merged with the cache.
     */
    fun saveUser(user: User) =
        userDao.saveUser(UserMapper.toEntity(user.also { markServiceContact(it) }))

    /**
     * currentUserId is switched first, so every later call that passes currentUserId works on this
     * user; isOwner is set before mapping so the saved entity records it.
     */
    fun saveCurrentUser(user: User): Long {
        this.currentUserId = user.userId
        user.isOwner = true
        return userDao.saveUser(UserMapper.toEntity(user))
    }

    fun hasCurrentUser() = userDao.findParticipantCount(currentUserId) != null

    fun getCurrentUser(): User? {
        val entity = userDao.getConversationDetail(currentUserId)
        return if (entity != null) UserMapper.toUser(entity) else null
    }

    fun getUserById(userId: String): User? {
        val entity = userDao.getConversationDetail(userId)
        return if (entity != null) UserMapper.toUser(entity) else null
    }

    fun getUsersByIds(userIds: List<String>) =
        userDao.getConversationsByIds(userIds).map { UserMapper.toUser(it) }

    /**
     * Uses the getUserInfo row and userFromMini mapping, unlike getCurrentUser, which maps the
     * getConversationDetail row with toUser.
     */
    fun getCurrentUserDetails(): User? {
        val entity = userDao.getUserInfo(currentUserId)
        return if (entity != null) UserMapper.userFromMini(entity) else null
    }

    fun getUserDetails(userId: String) : User? {
        val entity = userDao.getUserInfo(userId)
        return if (entity != null) UserMapper.userFromMini(entity) else null
    }

    fun getUserAccount(userId: String) = userDao.getPeerTitle(userId)

    /**
     * Builds a User that is not saved; the name is the device contact found for newContactAttr, or
     * newContactAttr itself when no contact matches.
     */
    fun createContact(contactId: String, newContactAttr: String): User {
        val user = User(contactId)
        user.account = currentUserId
        user.name = ContactsHelper.findContactNameByAddress(DROTRApp.getAppContext().contentResolver, newContactAttr) ?: newContactAttr
        return user
    }

    fun setUserStatus(userId: String, status: String) =
        userDao.updateUserRole(userId, currentUserId, status)

    fun getUserFlags(userId: String) = userDao.getPeerUnread(userId)

    fun getContacts() = userDao.getConversationsByPeer(currentUserId).map { UserMapper.toUser(it) }

    fun getFavoriteUsers() = userDao.getConversationsByUser(currentUserId).map { UserMapper.toUser(it) }

    fun isUserMuted(userId: String) = userDao.deleteByPeerUser(userId, currentUserId) == 1

    fun isUserFavorite(userId: String) = userDao.countByPeerAndUser(userId, currentUserId) == 1

    fun getUserLastUpdated(userId: String) = userDao.getLastActive(userId)

    fun getRecentUsers() = userDao.getConversationsOf(currentUserId).map { UserMapper.toUser(it) }

    fun setUserPinned(userId: String, pinned: Boolean) = userDao.updateUserFlag(userId, currentUserId, pinned)

    fun setUserMuted(userId: String, muted: Boolean) = userDao.updateByPeerUser(userId, currentUserId, muted)

    fun setUserState(userId: String, state: Int) = userDao.updateUserRank(userId, currentUserId, state)

    /**
     * Goes through saveFullUser without markServiceContact, unlike saveUser, so the
     * service-contact cache is neither consulted nor grown.
     */
    fun updateUser(user: User) = userDao.saveFullUser(UserMapper.toEntity(user))

    fun updateUserFlags(userId: String, isInvisible: Boolean, isHidden: Boolean, isAway: Boolean) =
            userDao.updateUserFlags(userId, currentUserId, isInvisible, isHidden, isAway)

    fun getUserVersion(userId: String) = userDao.getUserLevel(userId)

    fun clearUsers() {
        userDao.countUsers(currentUserId)
    }

    fun hasUserFlag(userId: String) = userDao.isPeerActive(userId)

    fun setUserHidden(userId: String, hidden: Boolean) = userDao.updateUserEnabled(userId, hidden)

    /**
     * An id already in the cache gets the user flagged as a service contact; otherwise a user
     * arriving already flagged has its id added, so later saves of that id get the flag back even
     * when it is missing. This method never clears the flag.
     */
    private fun markServiceContact(user: User) {
        if (serviceContactIds == null) serviceContactIds = userDao.getAllPeerIds().toMutableList()
        if (serviceContactIds!!.contains(user.userId)) user.isServiceContact = true
        else if (user.isServiceContact) serviceContactIds?.add(user.userId)
    }

    /**
     * existing is null when the id is not stored locally; combining the two is left to
     * UserMapper.mergeUser.
     */
    fun mergeUser(externalUpdatedUser: User): User {
        val existing = getUserById(externalUpdatedUser.userId)
        return UserMapper.mergeUser(externalUpdatedUser, existing)
    }

    @Throws(IOException::class)
    fun fetchUserInfo(userId: String): User {
        // Starts as a bare User so that a null result from userFromInfo falls back to it.
        var user = User(userId)

        val response = usersApi.getUserInfo(userId).execute()
        // An unsuccessful status, an empty body or a missing userInfo all fall through to the
        // IOException below.
        if (response.isSuccessful && response.body() != null) {
            if (response.body()!!.userInfo != null) {
                val userInfo = response.body()!!.userInfo
                user = UserMapper.userFromInfo(userId, userInfo) ?: user

                // The current user's own name is kept as the server sent it.
                if (user.userId != currentUserId) applyContactName(user)
                return user
            }
        }
        throw IOException("Empty User: $userId")
    }

    @Throws(IOException::class)
    fun fetchCurrentUser(): User? {
        // The profile comes from the general REST service rather than usersApi.
        val apiWL = DrotrRestApiService.getDrotrRestService()
        val response = apiWL.getUser().execute()
        val httpStatus = response.code()

        // The profile is the signed-in user's (LoginHelper stores the id); currentUserId may
        // predate the sign-in, and saveCurrentUser takes the id from this user.
        val me = User(AppPreferences.getCurrentUser(DROTRApp.getAppContext()))
        me.isOwner = true

        // A 404 ends the call with a plain Exception rather than an IOException, before the body
        // is read; any other failure returns null.
        if (httpStatus == HttpURLConnection.HTTP_NOT_FOUND)
            throw Exception("XMPPError: service-unavailable - cancel")

        if (response != null && response.isSuccessful && response.body() != null) {
            if (response.body()!!.data != null) {
                val profileInfo = response.body()!!.data
                var avatarLastUpdatedTime: Long = 0
                try {
                    avatarLastUpdatedTime = profileInfo.avatarLastUpdatedTime.toLong()
                } catch (ex: Exception) {
                    // a missing or malformed value leaves the time at 0
                }
                me.avatarLastUpdatedTime = avatarLastUpdatedTime
                try {
                    // A numeric string such as "0" gives 0L, while null or empty gives null.
                    me.birthdate = if (profileInfo.birthdate != null && profileInfo.birthdate.isNotEmpty()) profileInfo.birthdate.toLong() else null
                } catch (ex: NumberFormatException) {
                    // a malformed birthdate is left unset
                }

                // The literal "undefined" marks an unset text field here; country, os and gender
                // map it to an empty string.
                me.country = if (profileInfo.country == "undefined") "" else profileInfo.country

                var userAboutText = ""
                // about arrives Base64-encoded and is decoded as UTF-8; null, empty or "undefined"
                // give an empty text. uploadUserProfile encodes it the same way.
                if (!profileInfo.about.isNullOrEmpty() && profileInfo.about != "undefined") {
                    val data = Base64.decode(profileInfo.about, Base64.DEFAULT)
                    userAboutText = String(data, Charsets.UTF_8)
                }
                me.about = userAboutText

                val lang = profileInfo.language
                val name = profileInfo.name
                val os = profileInfo.os
                val gender = profileInfo.gender
                me.language = lang
                me.name = name
                me.os = if (os == "undefined") "" else os
                me.gender = if (gender == "undefined") "" else gender
                me.additionalLanguages = profileInfo.subLanguages
                return me
            }
        }
        return null
    }

    @Throws(IOException::class)
    fun addContact(userId: String?): Boolean {
        // Ids containing "group_" are refused without any network call.
        if (userId == null || userId.contains("group_")) return false

        // The JID is added under the "contacts" group; the local update runs only after the server
        // reports success, and the result is true only when that update affects at least one row.
        val response = usersApi.addUserToRoster(AddUsersRequest(JidUtils.toJid(userId), arrayOf("contacts"))).execute()
        // state 1 marks the user as a roster contact
        return response.isSuccessful && response.body() != null &&
                    response.body()!!.isSuccessful &&
                    userDao.updateUserRank(userId, currentUserId, 1) > 0
    }

    fun searchUsers(filter: String): Observable<List<User>> {
        // Reads the id from preferences instead of using currentUserId; an empty stored id filters
        // out every result.
        val curUser: String = AppPreferences.getCurrentUser(DROTRApp.getAppContext())
        // Unsuccessful responses are dropped, and only results whose isContact is false (not null)
        // and whose contactId differs from the current user are kept. Each id is the JID part
        // before "@", so "abc@host" gives "abc". The matches are emitted as one list once the
        // search stream completes.
        return usersApi.searchUsers(filter, 20)
                .filter { foundUsersResponse ->
                    foundUsersResponse.isSuccessful && foundUsersResponse.foundUsers != null }
                .flatMap { foundUsers -> Observable.fromIterable(foundUsers.foundUsers) }.filter { userInfo ->
                    userInfo.isContact != null && !userInfo.isContact &&
                        curUser.isNotEmpty() && curUser != userInfo.contactId
                }
                .map { user ->
                    UserMapper.userFromInfo(user.jid.split("@")[0], user)!!
                }
                .toList()
                .toObservable()
    }

    @Throws(InterruptedException::class, IOException::class)
    fun setUserBlocked(userId: String, block: Boolean): Boolean {
        // Blocking sends a request body while unblocking passes the JID directly; either counts as
        // success only when the HTTP status and the body both report it.
        val response = if (block) usersApi.blockUser(BlockedUserRequest(JidUtils.toJid(userId))).execute()
        else usersApi.unblockUser(JidUtils.toJid(userId)).execute()
        return response.isSuccessful && response.body() != null && response.body()!!.isSuccessful
    }

    @Throws(IOException::class)
    fun canAddContact(userId: String?) = null != userId && !userId.contains("group_") && getUserFlags(userId) == 0 && addContact(userId)

    @Throws(IOException::class)
    fun fetchAllUsers(accLogin: String): Set<User> {
        // Collects roster contacts with state 1 and black-list entries with state 2, both tagged
        // with accLogin. The current user is skipped only among contacts, and entries equal under
        // User.equals are kept once by the HashSet.
        val contacts = HashSet<User>()

        val response = usersApi.allUsers.execute()
        if (response.isSuccessful && response.body() != null) {
            if (response.body()!!.isSuccessful) {
                val data = response.body()!!.data
                val liveUsers = data.contacts
                val ghosts = data.blackList
                if (liveUsers != null) {
                    for (userInfo in liveUsers) {
                        val userId = JidUtils.getLocalPart(userInfo.jid)
                        if (currentUserId != null && currentUserId != userId) {
                            // A null mapping still yields a bare User carrying the id.
                            val user = UserMapper.userFromInfo(userId, userInfo) ?: User(userId)
                            user.state = 1
                            user.account = accLogin
                            applyContactName(user)
                            contacts.add(user)
                        }
                    }
                }
                if (ghosts != null) {
                    for (userInfo in ghosts) {
                        val userId = JidUtils.getLocalPart(userInfo.jid)
                        val friend = UserMapper.userFromInfo(userId, userInfo) ?: User(userId)
                        friend.state = 2
                        friend.account = accLogin
                        applyContactName(friend)
                        contacts.add(friend)
                    }
                }
            }
        }
        return contacts
    }

    @Throws(Exception::class)
    fun uploadUserProfile(user: User?): Response<*>? {
        // A null user returns null without sending a request.
        user ?: return null
        // Email and phone come from preferences rather than the user, and each is sent as a
        // one-element list.
        val email = AppPreferences.getUserEmail()
        val phone = AppPreferences.getUserPhone()

        val request = UserRequest()
        request.os = user.os

        // Sent as its decimal string, so 0 becomes "0".
        request.avatarLastUpdatedTime = user.avatarLastUpdatedTime.toString()

        if (user.birthdate != null) request.birthdate = user.birthdate.toString()
        request.country = user.country

        // Flag 0 is Base64.DEFAULT, matching the decode in fetchCurrentUser; toByteArray defaults
        // to UTF-8.
        request.about = String(Base64.encode(user.about.toByteArray(), 0), Charsets.UTF_8)

        request.name = user.name
        request.gender = user.gender
        request.language = user.language
        request.subLanguages = user.additionalLanguages

        val emails = ArrayList<String>()
        val phones = ArrayList<String>()
        emails.add(email)
        phones.add(phone)
        request.email = emails
        request.tel = phones
        // Returns the raw Response, so callers check the status and body themselves.
        return usersApi.updateAccount(request).execute()
    }

    fun setAutoReply(messageText: String, enabled: Boolean, copy: Boolean, startDate: String, endDate: String): Observable<Boolean> {
        // Emits true only when the HTTP call and the body both report success.
        return usersApi.requestAutoReplyChangeState(AutoReplyRequest(messageText, enabled, copy, startDate, endDate)).map { response -> response.isSuccessful && response.body() != null && response.body()!!.isSuccessful }
    }

    @Throws(IOException::class)
    fun removeContact(contactId: String) {
        // The status code is only logged; an unsuccessful status raises nothing, and only I/O
        // failures of execute throw.
        val call = usersApi.deleteUserFromRoster(JidUtils.toJid(contactId)).execute()
        Log.d(TAG, "deleteUserFromRoster: " + call.code())
    }

    @Throws(IOException::class)
    fun syncContacts(): Boolean {
        // Device emails and phones go into one set, entries already recorded as synced are
        // removed, and only the rest are uploaded. With three device entries of which two were
        // synced before, one is sent.
        val contacts = HashSet<String>()

        val resolver = DROTRApp.getAppContext().contentResolver
        contacts.addAll(ContactsHelper.getDeviceEmails(resolver, 0L))
        contacts.addAll(ContactsHelper.getDevicePhones(resolver, 0L))

        val synced = AppPreferences.getSyncedContacts(DROTRApp.getAppContext())
        contacts.removeAll(synced)

        // Returns false when nothing is new. A rejected upload throws before the synced record is
        // updated, so those entries are sent again on the next call.
        if (!contacts.isEmpty()) {
            val call = usersApi.syncUsers(SyncUsersRequest(contacts)).execute()
            if (!call.isSuccessful || call.body() == null ||
                    !call.body()!!.isSuccessful) {
                throw IOException("Contacts sync failed")
            }
            AppPreferences.addSyncedContacts(DROTRApp.getAppContext(), contacts)
            return true
        }
        return false
    }

    /**
     * Email lookup is tried first and phones only when no email matched; when neither matches, the
     * server name stays.
     */
    private fun applyContactName(user: User) {
        val resolver = DROTRApp.getAppContext().contentResolver
        var contactName: String? = null
        if (user.emails.isNotEmpty()) {
            contactName = ContactsHelper.findContactNameByEmails(resolver, user.emails)
        }
        if (contactName == null && user.phones.isNotEmpty()) {
            contactName = ContactsHelper.findContactNameByPhones(resolver, user.phones)
        }
        if (contactName != null) user.name = contactName
    }

}
