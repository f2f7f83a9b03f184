/*
 * Keeps the local user store in step with the XMPP roster, with incoming profile stanzas and with
 * the device address book, and turns contact requests into UserRepository calls followed by
 * EventBus notifications. init registers the instance on EventBus, starts a handler thread for a
 * contacts observer and, when already logged in, runs initInternal; every Connected and
 * LoggedInEvent runs initInternal again to reattach the roster and profile listeners to the
 * current connection. Presence changes and profile stanzas flow into updateUserStatus or
 * userUpdated, which write through UserRepository and post UserStatusChanged or UsersDataChanged.
 * Address-book changes are throttled by LocalContactsObserver and handed to a single-thread
 * executor that runs syncLocalContactsAndUpdate and then syncUsersWithRoster. onDestroy
 * unregisters the observer, shuts the executor down and quits the handler thread.
 */
package com.jalranex.droidtranslator.xmpp

import android.Manifest
import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.provider.ContactsContract
import android.util.Log
import com.jalranex.droidtranslator.DROTRApp
import com.jalranex.droidtranslator.data.account.ChatRoomRepository
import com.jalranex.droidtranslator.data.account.MessageRepository
import com.jalranex.droidtranslator.data.account.UserRepository
import com.jalranex.droidtranslator.model.ChatRoom
import com.jalranex.droidtranslator.model.User
import com.jalranex.droidtranslator.model.events.contacts.AddUserRequest
import com.jalranex.droidtranslator.model.events.contacts.BlockUserRequest
import com.jalranex.droidtranslator.model.events.contacts.ClearUserRequest
import com.jalranex.droidtranslator.model.events.contacts.DeleteUserRequest
import com.jalranex.droidtranslator.model.events.contacts.UpdateUsersRequest
import com.jalranex.droidtranslator.model.events.contacts.UserMergeEvent
import com.jalranex.droidtranslator.model.events.contacts.UserStatusChanged
import com.jalranex.droidtranslator.model.events.contacts.UsersDataChanged
import com.jalranex.droidtranslator.model.events.internal.Connected
import com.jalranex.droidtranslator.model.events.internal.LoggedInEvent
import com.jalranex.droidtranslator.model.events.messaging.HistoryWasDeleted
import com.jalranex.droidtranslator.model.events.messaging.UpdateBadgeEvent
import com.jalranex.droidtranslator.presentation.ui.activities.ChatActivity
import com.jalranex.droidtranslator.util.AppUtils
import com.jalranex.droidtranslator.util.ImageLoader
import com.jalranex.droidtranslator.util.PermissionChecker
import com.jalranex.droidtranslator.util.AppPreferences
import com.jalranex.droidtranslator.util.executor.ExecutorFactory
import com.jalranex.droidtranslator.xmpp.iq.SetPrivacySettingsIQ
import com.jalranex.droidtranslator.xmpp.iq.SetPrivacySettingsResultIQ
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ThreadPoolExecutor
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.filter.StanzaFilter
import org.jivesoftware.smack.filter.StanzaIdFilter
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.packet.Stanza
import org.jivesoftware.smack.roster.Roster
import org.jivesoftware.smack.roster.RosterListener
import org.jxmpp.jid.Jid

open class UsersManager
{
    // Must be assigned before init is called, because init and initInternal dereference it with
    // !!.
    @JvmField
    var mConnectionManager: ConnectionManager? = null
    private var mRoster: Roster? = null
    // Only read by checkContactShortcut, which requires it to be non-null.
    @JvmField
    var mContext: Context? = null
    private var mLocalContactsObserver: LocalContactsObserver? = null
    private var mContactsThread: HandlerThread? = null
    // With a single worker, contact synchronisations queued by the observer run one after another
    // and never overlap.
    private val mSynchronizerExecutor: ThreadPoolExecutor = ExecutorFactory.createSingleThreadExecutor()
    // Held as one instance so initInternal can remove the listener added by an earlier call before
    // adding it again, rather than stacking a copy on each reconnect.
    private val profileStanzaListener = StanzaListener { packet -> onUserProfileUpdated(packet) }

    private val rosterListener = object : RosterListener {
        override fun entriesAdded(collection: Collection<Jid>) {
            Log.e(TAG, "entriesAdded: $collection")
        }

        override fun entriesUpdated(collection: Collection<Jid>) {
            Log.e(TAG, "entriesUpdated: $collection")
        }

        override fun entriesDeleted(collection: Collection<Jid>) {
            Log.e(TAG, "entriesDeleted: $collection")
        }

        override fun presenceChanged(presence: Presence?) {
            Log.e(TAG, "presenceChanged")
            if (presence != null && presence.to != null && presence.from != null) {
                // The local part is the text before the first "@", so "12345@host/res" gives
                // "12345"; a sender with no "@" yields the whole unescaped address.
                val userId = presence.from.asUnescapedString().split("@".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                try {
                    // only numeric local parts are treated as user ids
                    userId.toLong()
                    Log.d(TAG, "presenceChanged: ${presence.status}")
                    // Only availability is used, so every non-available presence, whatever its
                    // type, is stored as "offline".
                    updateUserStatus(userId, if (presence.isAvailable) "online" else "offline")
                } catch (ignored: NumberFormatException) {
                }
            }
        }
    }

    // A null id does nothing; otherwise the status is stored first and then broadcast, so
    // subscribers that read the repository see the new value.
    fun updateUserStatus(userId: String?, status: String) {
        if (userId != null) {
            if (status == AUTO_REPLY_STATUS) UserRepository.setUserStatus(userId, AUTO_REPLY_STATUS)
             else UserRepository.setUserStatus(userId, status)

            EventBus.getDefault().post(UserStatusChanged(userId, status))
        }
    }

    fun init() {
        EventBus.getDefault().register(this)

        val contactsThread = HandlerThread("local_contacts_thread")

        // A HandlerThread must be running before its looper is read, otherwise getLooper returns
        // null and the Handler below cannot be built.
        if (!contactsThread.isAlive) contactsThread.start()
        mContactsThread = contactsThread

        mLocalContactsObserver = LocalContactsObserver(Handler(contactsThread.looper))

        // The observer object is always created, but it is registered only when contacts may be
        // read, so without the permission no address-book change ever triggers a sync.
        if (PermissionChecker.hasPermission(Manifest.permission.READ_CONTACTS) && mLocalContactsObserver != null) {
            val context = DROTRApp.getAppContext()
            context.contentResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, mLocalContactsObserver!!)
        }

        // If not yet logged in, roster setup is deferred to the Connected or LoggedInEvent
        // handlers.
        if (mConnectionManager!!.isLoggedIn) 
        {
            initInternal()
        }
    }

    fun onDestroy() {
        try {
            if (mLocalContactsObserver != null) {
                val context = DROTRApp.getAppContext()
                context.contentResolver.unregisterContentObserver(mLocalContactsObserver!!)
            }

            mSynchronizerExecutor?.shutdown()
            mContactsThread?.quit()
        } 
        catch (e: Exception) 
        {
            e.printStackTrace()
        }
    }

    @Subscribe
    fun onConnected(event: Connected) 
    {
        initInternal()
    }

    @Subscribe
    fun handleLoggedInEvent(event: LoggedInEvent) 
    {
        initInternal()
    }

    // Runs on init and on every connect or login, so everything here has to tolerate being
    // repeated on the same or a new connection.
    private fun initInternal(){
        mRoster = Roster.getInstanceFor(mConnectionManager?.connection)
        // accept_all makes Smack approve incoming subscription requests automatically.
        mRoster?.subscriptionMode = Roster.SubscriptionMode.accept_all
        mRoster!!.addRosterListener(rosterListener)

        mConnectionManager?.connection?.removeAsyncStanzaListener(profileStanzaListener)
        mConnectionManager?.connection?.addAsyncStanzaListener(
                profileStanzaListener,
                StanzaFilter { stanza -> stanza.hasExtension("x", "drotr:extensions:profile") }
        )

        if (mConnectionManager!!.isLoggedIn) 
        {
            // A roster that is already loaded is not fetched again; a failed reload is only
            // printed and leaves the roster unloaded.
            if (!mRoster!!.isLoaded) {
                try {
                    mRoster?.reload()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    // A Message whose body equals AUTO_REPLY_ENABLED just marks the sender as auto-replying; any
    // other profile stanza triggers a fresh fetch of the sender's profile from the server, which
    // is merged and passed to userUpdated.
    private fun onUserProfileUpdated(packet: Stanza?) {
        if (packet == null) return

        val isAutoReply = packet is Message
                && AUTO_REPLY_ENABLED == packet.body

        val userId = packet.from.asUnescapedString().split("@".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]

        if (isAutoReply)
        {
            updateUserStatus(userId, AUTO_REPLY_STATUS)
        } else 
        {
            val externalUser = getExternalUser(userId)
            userUpdated(userId, UserRepository.mergeUser(externalUser))
        }
    }

    // Only returns the repository's canAddContact answer; nothing is added to the roster here.
    @Throws(IOException::class)
    fun addUserToRosterIfNeed(userId: String?) : Boolean
    {
        return UserRepository.canAddContact(userId)
    }

    @Throws(IOException::class)
    fun addUserToRoster(userId: String?): Boolean 
    {
        return UserRepository.addContact(userId)
    }

    // An IOException is swallowed, so callers cannot tell whether the contact was removed.
    fun deleteFromRoster(peerId: String) {
        try {
            UserRepository.removeContact(peerId)
        } catch (ignored: IOException) {
        }
    }

    private fun reloadRoster() {
        try {
            mRoster?.reload()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun setUserAsService(userId: String, isService: Boolean): Int {
        return UserRepository.setUserHidden(userId, isService)
    }

    fun getAllBlockedUsers(): List<User> 
    {
        return UserRepository.getContacts()
    }

    val allRemoteUsers: List<User>
        get() = UserRepository.getFavoriteUsers()

    fun getNewStubUser(contactId: String, newContactAttr: String): User = UserRepository.createContact(contactId, newContactAttr)

    @Throws(IOException::class)
    fun getExternalUser(userId: String): User {
        return UserRepository.fetchUserInfo(userId)
    }

    fun getLocalUser(login: String): User? {
        return UserRepository.getUserById(login)
    }

    fun getLocalAccount(): User? = UserRepository.getCurrentUser()

    /**
     * Обновление данных пользователя
     */
    fun updateLocalUser(user: User): Int {
        return UserRepository.updateUser(user)
    }

    fun updateUserPrivacySettings(userId: String, shareAge: Boolean, shareLocation: Boolean, shareTime: Boolean): Int {
        return UserRepository.updateUserFlags(userId, shareAge, shareLocation, shareTime)
    }

    fun getUserStateById(userId: String): Int {
        return UserRepository.getUserFlags(userId)
    }

    fun getAllDrotrContacts(): List<User>
    {
        return UserRepository.getRecentUsers()
    }

    // The user is saved and a chat room is created unconditionally, regardless of the user's
    // state.
    fun addUserAndCreateDialog(user: User) {
        UserRepository.saveUser(user)
        createChatRoomForNewUser(user.userId)
    }

    // Looks locally first; only on a miss is the profile fetched, saved and, when its state is
    // above 0, given a chat room, so a user with state 0 is stored without a dialog.
    @Throws(IOException::class)
    fun getOrLoadContact(userId: String): User {
        var user: User? = UserRepository.getUserById(userId)

        if (user == null) {
            user = getExternalUser(userId)

            UserRepository.saveUser(user)

            if (user.state > 0) createChatRoomForNewUser(user.userId)
        }

        return user
    }

    /**
     * Включение действия [action] в настройках приватности для [jid]
     *
     * @throws Exception если сервер не подтвердил изменение
     */
    @Throws(Exception::class)
    fun enableAction(jid: String, action: String) 
    {
        // A fresh random id ties the reply to this request, and the collector is created before
        // sending so a fast reply cannot be missed.
        val packetID = UUID.randomUUID().toString()
        val iq = SetPrivacySettingsIQ(jid, action, false)
        iq.packetID = packetID
        iq.type = IQ.Type.set

        // Both !! require an existing connection; with none, the call throws before anything is
        // sent.
        val collector = mConnectionManager!!.connection!!.createStanzaCollector(StanzaIdFilter(packetID))
        val response = try {
            mConnectionManager!!.connection!!.sendStanza(iq)

            // Waits up to 15000 ms; on timeout nextResult returns null, the cast below then
            // throws, so a missing reply also surfaces as an exception.
            collector.nextResult<Stanza>(15000)
        } finally {
            // Cancelling in finally removes the collector even when sending throws.
            collector.cancel()
        }
        val result = response as SetPrivacySettingsResultIQ

        if (!result.isSuccess) {
            throw Exception()
        }
    }

    /**
     * Выключение действия [action] в настройках приватности для [jid]
     *
     * @throws Exception если сервер не подтвердил изменение
     */
    @Throws(Exception::class)
    fun disableAction(jid: String, action: String) {

        val packetID = UUID.randomUUID().toString()
        // Same exchange as enableAction; the only difference is true instead of false as the third
        // constructor argument.
        val iq = SetPrivacySettingsIQ(jid, action, true)
        iq.packetID = packetID
        iq.type = IQ.Type.set

        val collector = mConnectionManager!!.connection!!.createStanzaCollector(StanzaIdFilter(packetID))
        val response = try {
            mConnectionManager!!.connection!!.sendStanza(iq)
            collector.nextResult<Stanza>(15000)
        } finally {
            collector.cancel()
        }

        val result = response as SetPrivacySettingsResultIQ

        if (!result.isSuccess) {
            throw Exception()
        }

    }

    // The stored last-updated time is read before updateUser overwrites it, so the avatar check
    // compares against the old value: stored 1000 and incoming 2000 evicts the cached avatar,
    // while equal values keep it.
    fun userUpdated(userId: String, updatedUser: User) 
    {
        val currentUserId = AppPreferences.getCurrentUser(DROTRApp.getAppContext())
        val lastUpdateTime = UserRepository.getUserLastUpdated(userId)

        val affectedRows = UserRepository.updateUser(updatedUser)

        if (updatedUser.avatarLastUpdatedTime > lastUpdateTime) {
            ImageLoader.getInstance().evictAvatar(updatedUser.userId)
        }

        // No event is posted for the signed-in account itself, or when the update reports -1.
        if (currentUserId != userId && affectedRows != -1) {
            EventBus.getDefault().post(UsersDataChanged(false, null, userId, true))
        }
    }

    // Runs on the synchronizer executor; roster sync happens only when syncContacts reports a
    // change.
    internal fun syncLocalContactsAndUpdate() {
        try {
            if (UserRepository.syncContacts()) {
                val currentUserId = AppPreferences.getCurrentUser(DROTRApp.getAppContext())
                syncUsersWithRoster(currentUserId)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    // needUpdateNames stays true if fetching or saving throws, so the names-update flag is cleared
    // only after a fully successful pass.
    private fun syncUsersWithRoster(currentJid: String) {
        var shouldUpdateContactsFragment = false
        var needUpdateNames = true
        try {
            val remoteUsers = UserRepository.fetchAllUsers(currentJid)

            // Recorded as soon as the fetch succeeds, before any user is saved.
            AppPreferences.setLastSyncContactTime(DROTRApp.getAppContext(), System.currentTimeMillis())

            // forEach drives the whole lazy sequence, so every fetched user is saved and checked
            // for a chat room; the filter only decides whether the UI flag gets set, which happens
            // on the first save returning above 0.
            remoteUsers.asSequence().map { user ->
                        val result = UserRepository.saveUser(user)

                        if (user.state > 0) createChatRoomForNewUser(user.userId)

                        result
                    }
                    .filter { result -> result > 0 && !shouldUpdateContactsFragment }
                    .forEach { shouldUpdateContactsFragment = true }
            needUpdateNames = false
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The flag is only ever rewritten while it is set, so this can clear it but never set it
        // again.
        if (AppPreferences.isNeedNamesUpdate(DROTRApp.getAppContext())) {
            AppPreferences.setNeedNamesUpdate(DROTRApp.getAppContext(), needUpdateNames)
        }

        if (shouldUpdateContactsFragment) {
            // Уведомить UI о том, что пора обновиться
            EventBus.getDefault().post(UsersDataChanged(false, null, "", false))
        }
        // UserMergeEvent and the roster reload always follow, even when fetching or saving failed.
        EventBus.getDefault().post(UserMergeEvent())
        reloadRoster()
    }

    // Unlike syncLocalContactsAndUpdate, the syncContacts result and errors are ignored, and the
    // roster sync runs for the request's account every time.
    fun handleUpdateUsersRequest(request: UpdateUsersRequest) {
        try {
            UserRepository.syncContacts()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val account = request.account
        syncUsersWithRoster(account)
    }

    fun updateUserState(userId: String, newStateCode: Int) : Int
    {
        return UserRepository.setUserState(userId, newStateCode)
    }

    // Every call asks the repository to add a "ONE_TO_ONE" room for the user.
    private fun createChatRoomForNewUser(userId: String) 
    {
        ChatRoomRepository.addRoom(ChatRoom("ONE_TO_ONE"), userId)
    }

    fun searchUsers(filter: String) : io.reactivex.Observable<List<User>> 
    {
        return UserRepository.searchUsers(filter)
    }

    // The user is saved even if adding to the roster fails; the room and event follow only when
    // addContact returns true, and an IOException reaches the caller.
    @Throws(IOException::class)
    fun addExternalUser(user: User) 
    {
        UserRepository.saveUser(user)

        if(addUserToRoster(user.userId))
        {
            createChatRoomForNewUser(user.userId)

            EventBus.getDefault().post(UsersDataChanged(false, null, user.userId, true))
        }
    }

    /**
     * Добавление пользователя в ростер по запросу [request]
     */
    fun handleAddUserIntent(request: AddUserRequest) {
        val userId = request.userId

        try {
            // Errors from the roster add are printed and the request is dropped without an event.
            if (addUserToRoster(userId)) {

                val user = UserRepository.getUserById(userId)

                if (user != null && user.state > 0) {
                    createChatRoomForNewUser(user.userId)
                }

                EventBus.getDefault().post(UsersDataChanged(false, null, userId, true))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Blocking sets state 2 and then clears the history; unblocking sets state 1 and posts
    // UsersDataChanged. Nothing further happens if the block flag or the state update reports no
    // change.
    fun handleBlockUserIntent(request: BlockUserRequest) {
        val userId = request.userId
        val account = request.accountId
        val flag = request.isBlock
        try {

            if (UserRepository.setUserBlocked(userId, flag)) {
                val count = if (flag) {
                    UserRepository.setUserState(userId, 2)
                } else {
                    UserRepository.setUserState(userId, 1)
                }

                if (count > 0) {
                    if (flag) {
                        handleClearUserIntent(ClearUserRequest(account, userId))
                    } else {
                        EventBus.getDefault().post(UsersDataChanged(false, null, userId, true))
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Messages are deleted before the dialog is reset; both events are posted only if neither step
    // throws.
    fun handleClearUserIntent(request: ClearUserRequest) {
        val peerId = request.peerId
        try {

            MessageRepository.deleteChatMessages(peerId)
            ChatRoomRepository.resetDialog(peerId)

            EventBus.getDefault().post(HistoryWasDeleted(peerId))
            EventBus.getDefault().post(UpdateBadgeEvent())
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun checkContactShortcut(user: User) {
        AppUtils.removeShortcut(mContext!!, user.userId, user.name, ChatActivity.createShortcutIntent(mContext, user.userId, user.account))
    }

    // A contact unknown locally is ignored; any later failure is printed and stops the remaining
    // steps and events.
    fun handleDeleteUserIntent(request: DeleteUserRequest) {
        val peerId = request.contactId
        var user: User? = UserRepository.getUserById(peerId)

        if(user == null) return

        try {

            UserRepository.removeContact(peerId)

            // УДаляем пользователя из шортката привязанного к пользователю
            checkContactShortcut(user)

            // удаляем диалог
            ChatRoomRepository.deleteRoom(peerId)

            // The state is reset to 0 only when the stored version is 0 or less; otherwise the
            // existing state is kept.
            if (UserRepository.getUserVersion(peerId) <= 0) {
                UserRepository.setUserState(peerId, 0)
            }

            EventBus.getDefault().post(UpdateBadgeEvent())
            EventBus.getDefault().post(UsersDataChanged(false, null, peerId, true))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Runs on the handler of the contacts thread, so these fields are touched only from that
    // thread.
    inner class LocalContactsObserver(handler: Handler) : ContentObserver(handler) {
        private val observerThreshold = 3000
        private var lastChangeTime = 0L
        private var lastCallTime = 0L

        /**
         * The no-uri variant is forwarded so both callbacks share the throttling below.
         */
        override fun onChange(selfChange: Boolean) {
            onChange(selfChange, null)
        }

        override fun onChange(selfChange: Boolean, uri: Uri?) {
            Log.e("mylogs", "onChange ${uri?.path}")
            // Updated on every call, but only lastChangeTime governs throttling: changes at 10000,
            // 11500 and 13000 ms run a sync at 10000 and 13000 only, because 1500 is below the
            // 3000 ms threshold.
            lastCallTime = System.currentTimeMillis()
            // ignore changes that arrive within the threshold of the last handled one
            if (lastCallTime - lastChangeTime >= observerThreshold) {
                // Set before the permission check, so a change skipped for lack of permission
                // still starts a new quiet window.
                lastChangeTime = lastCallTime
                if (PermissionChecker.hasPermission(Manifest.permission.READ_CONTACTS)) {
                    Log.e("mylogs", "onChange execute")
                    mSynchronizerExecutor.execute { syncLocalContactsAndUpdate() }
                }
            }
        }
    }

    companion object {
        const val TAG = "UsersManager"

        /**
         * Stored user status meaning the contact answers automatically.
         */
        const val AUTO_REPLY_STATUS = "autoreply"
        /**
         * Message body that marks a profile stanza as an auto-reply notice.
         */
        const val AUTO_REPLY_ENABLED = "autoresponder_enabled"
    }
}
