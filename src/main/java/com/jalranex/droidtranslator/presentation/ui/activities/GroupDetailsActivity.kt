/*
 * Group-details screen that serves as the view side of a presenter pair. It builds a RoomPresenter
 * from the peer id in its launch intent, binds its widgets and calls presenter.start(), after
 * which the presenter drives the screen through the ProfileView callbacks implemented here. Avatar
 * changes run as a chain: the action sheet or edit button opens an image picker, the picked stream
 * goes to the presenter, the presenter hands back a file to crop, and the crop result triggers an
 * upload. Invites and renames likewise round-trip through startActivityForResult using the request
 * codes in the companion object, while a sliding panel moves over the header and a gradient view
 * follows it.
 */
package com.jalranex.droidtranslator.presentation.ui.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.jalranex.droidtranslator.R
import com.jalranex.droidtranslator.model.User
import com.jalranex.droidtranslator.presentation.mvp.profile.presenter.RoomPresenter
import com.jalranex.droidtranslator.presentation.mvp.profile.view.ProfileView
import com.jalranex.droidtranslator.presentation.ui.adapters.ContactsAdapter
import com.jalranex.droidtranslator.presentation.ui.dialog.ActionSheetDialog
import com.jalranex.droidtranslator.session.AppSettings
import com.jalranex.droidtranslator.util.AnalyticsTracker
import com.jalranex.droidtranslator.util.ImageLoader
import com.jalranex.droidtranslator.util.ImageUtils
import com.jalranex.droidtranslator.util.AppPreferences
import com.jalranex.droidtranslator.util.dpToPx
import java.io.File

class GroupDetailsActivity: AppCompatActivity(), ProfileView {

    override fun showRetry() {
        // Offers two choices, each logged to analytics first: picking a photo opens the image
        // picker through showEmpty, and deleting asks the presenter to remove the avatar.
        ActionSheetDialog(this, object : ActionSheetDialog.ActionListener {
            override fun onSelectPhoto() {
                AnalyticsTracker.getInstance().sendEvent("Profile group", "CorrectAvatar", "ProfileGroupChat")
                showEmpty()
            }

            override fun onDelete() {
                AnalyticsTracker.getInstance().sendEvent("Profile group", "DeleteAvatar", "ProfileGroupChat")
                presenter.deleteAvatar()
            }
        })
                .show()
    }

    override fun showMessage(peerId: String) {
        // Loads the image for the peer id into the avatar view with a placeholder, and the
        // callback reports the outcome so the presenter either marks the avatar changed or
        // discards the pending change.
        ImageLoader.getInstance().loadImageInto(peerId, groupAvatarView, R.drawable.ic_large_room_placeholder, object : Callback {
            override fun onSuccess() {
                presenter.markAvatarChanged()
            }

            override fun onError(e: Exception?) {
                presenter.discardAvatarChange()
            }
        })
    }

    override fun showFile(file: File) {
        // Invalidating drops Picasso's cached copy for this file, so a file rewritten at the same
        // path is read again rather than showing the old bitmap.
        Picasso.get().invalidate(file)
        val requestCreator = Picasso.get().load(file)
        requestCreator.into(groupAvatarView)
    }

    override fun showEmpty() {
        // Accepts any image MIME type; the picked Uri returns to onActivityResult under
        // REQUEST_CODE_SELECT_IMAGE.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        startActivityForResult(intent, REQUEST_CODE_SELECT_IMAGE)
    }

    override fun showCount(occupantsSize: Int) {
        // For example 5 occupants give the title "Members(5)".
        toolbar.title = "Members($occupantsSize)"
    }

    override fun showTitledMessage(groupId: String, title: String) {
        // Sets the title and wires the settings rows for this group id; the on/off labels are read
        // from AppSettings at the moment this is called.
        groupTitleView.setText(title)

        btnNotifications.setOnClickListener {
            // Both settings screens get the group id under "contact_login", and the notifications
            // screen also gets the title under "contact_name".
            val notificationSettngs = Intent(this, NotificationsSettingsActivity::class.java)
            notificationSettngs.putExtra("contact_name", title)
            notificationSettngs.putExtra("contact_login", groupId)
            startActivity(notificationSettngs)
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }
        btnTranslation.setOnClickListener {
            val translateSettings = Intent(this, TranslateSettingsActivity_::class.java)
            translateSettings.putExtra("contact_login", groupId)
            startActivity(translateSettings)
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }
        notificationsStateView.setText(if (AppSettings.getInstance().isNotifyEnabled(groupId)) R.string.state_on else R.string.state_off)
        translationStateView.setText(if (AppSettings.getInstance().isTranslateEnabled(groupId)) R.string.state_on else R.string.state_off)

        btnClearChat.setOnClickListener {
            presenter.clearHistory()
            // The success toast appears right after the call, without waiting on any result from
            // the presenter.
            Toast.makeText(this,R.string.successful,Toast.LENGTH_SHORT).show()
        }
        btnLeave.setOnClickListener {
            presenter.leave()
        }
    }

    /**
     * Shows the one admin in the admins list and unlocks editing only when message1 is true. The
     * title field is always made non-focusable with input type 0, so it never opens a keyboard;
     * when editing is allowed, tapping it routes to the presenter's rename flow instead.
     */
    override fun showUserState(admin: User, message1: Boolean) {
        this.adminsAdapter.replaceUsers(arrayListOf(admin))
        this.btnAddAdmin.visibility = if (message1) View.VISIBLE else View.GONE
        this.groupTitleView.setFocusable(false)
        this.groupTitleView.setInputType(0)
        if (message1) {
            this.btnAddMember.visibility = View.VISIBLE
            this.avatarEditBtn.visibility = View.VISIBLE
            this.groupTitleView.setOnClickListener { presenter.showRoomEdit() }
            this.btnAddMember.setOnClickListener {
                AnalyticsTracker.getInstance().sendEvent("Profile group", "InviteContactGroup", "ProfileGroupChat")
                presenter.showUserIds()
            }
            this.avatarEditBtn.setOnClickListener { presenter.onAvatarClicked() }
        } else {
            // In this read-only branch no click listeners are set, and the avatar and add-member
            // buttons are hidden.
            this.groupTitleView.setEnabled(false)
            this.btnAddMember.visibility = View.GONE
            this.avatarEditBtn.visibility = View.GONE
        }
    }

    override fun showUsers(occupants: List<User>, accountLogin: String) {
        // Nested scrolling is off for this list, so its height is set to 56dp per row to lay out
        // every row inside the outer scroll; for example 4 occupants give 224dp, converted to
        // pixels, and an empty list gives 0. The cast requires the list's parent to be a
        // LinearLayout.
        membersListView.layoutParams.let {
            it as LinearLayout.LayoutParams
            it.height = (occupants.size * 56).dpToPx(this)
            membersListView.layoutParams = it
        }
        membersAdapter.replaceUsers(occupants);
    }

    override fun showUser(contact: User) {
        // Appends one user; the list height is left as showUsers last set it.
        membersAdapter.addUser(contact)
    }

    override fun hideLoading() {
        Toast.makeText(this,"User invite error",Toast.LENGTH_SHORT).show()
    }

    override fun showError(userName: String) {
        Toast.makeText(this,"$userName already in group.",Toast.LENGTH_SHORT).show()
    }

    override fun showList(ignoredIds: ArrayList<String>) {
        // Opens a single-user contact picker that excludes ignoredIds; the chosen login comes back
        // under "user_login" with REQUEST_CODE_SELECT_LOGIN.
        startActivityForResult(SelectContactsActivity.newSingleUserIntent(this,ignoredIds),
                REQUEST_CODE_SELECT_LOGIN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK results are handled, so cancelled pickers do nothing, and
        // REQUEST_CODE_GROUP_NAME has no branch here.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // When data is null, the null-safe call passes null to inviteUser.
                REQUEST_CODE_SELECT_LOGIN -> presenter.inviteUser(data?.getStringExtra("user_login"))
                REQUEST_CODE_SELECT_IMAGE -> {
                    // Any exception thrown while opening the Uri or saving the stream is caught
                    // and reported with a generic error toast.
                    if (data != null && data.data != null) {
                        try {
                            {
                                // The lambda is built and invoked at once, so this body runs
                                // inside the try.
                                val inputStream = contentResolver.openInputStream(data.data)
                                Log.d(TAG, data.data.toString())
                                presenter.saveAvatar(inputStream)
                            }.invoke()
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            Toast.makeText(this, R.string.unchecked_error, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                REQUEST_CODE_CROP_IMAGE -> {
                    Log.d(TAG, "onActivityResult REQUEST_CODE_CROP_IMAGE: $data")
                    // Nothing from the crop result is read; the presenter uploads the avatar it
                    // already holds.
                    presenter.uploadAvatar()
                }
            }
        }
    }

    override fun saveFile(avatarFile: File) {
        // Starts cropping of the saved avatar file; onActivityResult uploads the avatar once a
        // result arrives under REQUEST_CODE_CROP_IMAGE.
        ImageUtils.startCrop(this,avatarFile)
    }

    override fun hideKeyboard() {
        Toast.makeText(this,R.string.unchecked_error,Toast.LENGTH_SHORT).show()
    }

    override fun showNothing() {
        Toast.makeText(this,R.string.successful,Toast.LENGTH_SHORT).show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.btn_done_group -> {
                AnalyticsTracker.getInstance().sendEvent("Profile group", "SaveChangeGroup", "ProfileGroupChat")
                // Trims every character at or below a space, control characters included, from
                // both ends of the title before any pending avatar is uploaded.
                groupTitleView.setText(groupTitleView.text.toString().trim { it <= ' ' })
                presenter.uploadPendingAvatar()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun clearView() {
        val intent = Intent(this, MainActivity::class.java).also {
            // NEW_TASK with CLEAR_TOP brings MainActivity forward and finishes the activities
            // above it in its task, this one included when it sits above MainActivity.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        startActivity(intent)
    }

    fun onClick(user: User) {
        presenter.onUserSelected(user)
    }

    override fun showStatus(userId: String) {
        ContactProfileActivity.start(this,userId)
    }

    override fun onDestroy() {
        // The presenter's run() is called before super.onDestroy, while the bound views still
        // exist.
        presenter.run()
        super.onDestroy()
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun showDialog(peerId: String, currentName: String) {
        startActivityForResult(
                EditGroupNameActivity.createIntent(this,currentName,peerId),
                REQUEST_CODE_GROUP_NAME
        )
    }

    /**
     * Extra height in pixels (68dp) added below the panel's top when sizing the gradient; it is
     * set in onCreate, so it is 0 until then.
     */
    private var gradientOffset = 0f

    private val slidingListener = object : SlidingUpPanelLayout.PanelSlideListener {
        override fun onPanelSlide(panel: View, slideOffset: Float) {
            // The header fades as the panel opens: offset 0 (collapsed) gives alpha 1, offset 1
            // (expanded) gives alpha 0, and 0.5 gives half.
            slidingHeader.alpha = 1 - slideOffset
            applyGradientHeight(slidingContent.y)
        }
        override fun onPanelStateChanged(panel: View, previousState: SlidingUpPanelLayout.PanelState, newState: SlidingUpPanelLayout.PanelState) {}
    }
    companion object {
        private const val TAG = "GroupDetailsActivity"
        /**
         * Key under which start() stores the peer id and onCreate reads it back.
         */
        private val EXTRA_PEER_ID ="group.details.extra.PEER_ID"
        private const val REQUEST_CODE_CROP_IMAGE = 3
        private const val REQUEST_CODE_SELECT_LOGIN = 177
        private const val REQUEST_CODE_SELECT_IMAGE = 178
        private const val REQUEST_CODE_GROUP_NAME = 322
        @JvmStatic
        fun start(context: Activity, peerId: String) {
            val intent = Intent(context, GroupDetailsActivity::class.java)
            intent.putExtra(EXTRA_PEER_ID, peerId)
            context.startActivity(intent)
            context.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }
    }
    private lateinit var slidingLayout:SlidingUpPanelLayout
    private lateinit var gradientView:View
    private lateinit var groupAvatarView:ImageView
    private lateinit var groupTitleView:AppCompatEditText
    private lateinit var adminsListView:RecyclerView
    private lateinit var membersListView:RecyclerView
    private lateinit var toolbar:Toolbar
    private lateinit var adminsAdapter: ContactsAdapter
    private lateinit var notificationsStateView:TextView
    private lateinit var membersAdapter: ContactsAdapter
    private lateinit var translationStateView:TextView
    private lateinit var presenter:RoomPresenter
    private lateinit var slidingHeader:View
    private lateinit var btnAddAdmin:View
    private lateinit var btnNotifications:View
    private lateinit var btnTranslation:View
    private lateinit var btnAddMember:View
    private lateinit var slidingContent:View
    private lateinit var btnClearChat:View
    private lateinit var btnLeave:View
    private lateinit var avatarEditBtn:View
    /**
     * Order matters here: the presenter is created before the views are bound, but start() runs
     * last, after adapters, toolbar and listeners exist, so its callbacks find every lateinit
     * field set. A missing extra gives the presenter a null peer id.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawable(null)
        presenter = RoomPresenter(this,intent.extras?.getString(EXTRA_PEER_ID),AppPreferences.getCurrentUser(this))
        setContentView(R.layout.activity_group_details)
        gradientOffset = 68.dpToPx(this).toFloat()
        bindViews()
        adminsListView.layoutManager = LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)
        membersListView.layoutManager = LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)
        membersAdapter = ContactsAdapter(AppPreferences.getCurrentUser(this))
        adminsAdapter = ContactsAdapter(AppPreferences.getCurrentUser(this))
        membersListView.isNestedScrollingEnabled = false
        adminsListView.isNestedScrollingEnabled = false
        membersListView.adapter = membersAdapter
        adminsListView.adapter = adminsAdapter
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        slidingLayout.addPanelSlideListener(slidingListener)

        // Collapsed panel height leaves the header plus 24dp visible above it
        slidingHeader.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself on the first layout pass, so the panel height is
                // computed only once, from measured sizes.
                slidingHeader.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val panelHeight = slidingHeader.measuredHeight + 24.dpToPx(this@GroupDetailsActivity)
                // For example, a 1000px layout with a 200px header and 24dp at density 3 (72px)
                // gives a panel height of 1000 - 272 = 728px.
                slidingLayout.setPanelHeight(panelHeight.toFloat().let { (slidingLayout.measuredHeight - it).toInt() })
            }
        }
        )
        presenter.start()
    }
    private fun bindViews() {
        this.gradientView = this.findViewById(R.id.gradient)
        this.slidingLayout = this.findViewById(R.id.sliding_layout)
        this.slidingHeader = this.findViewById(R.id.sliding_header)
        this.btnAddAdmin = this.findViewById(R.id.btn_add_admin)
        this.slidingContent = this.findViewById(R.id.dragView)
        this.groupAvatarView = this.findViewById(R.id.group_avatar)
        this.groupTitleView = this.findViewById(R.id.group_title_input)
        this.avatarEditBtn = this.findViewById(R.id.new_group_avatar)
        this.toolbar = this.findViewById(R.id.toolbar)
        this.btnNotifications = this.findViewById(R.id.btn_notifications)
        this.btnTranslation = this.findViewById(R.id.btn_translation)
        this.notificationsStateView = this.findViewById(R.id.notifications_state)
        this.translationStateView = this.findViewById(R.id.translations_state)
        this.findViewById<View>(R.id.admins_container).visibility = View.VISIBLE
        this.btnAddMember = this.findViewById(R.id.btn_add_members)
        this.btnClearChat = this.findViewById(R.id.btn_clear_chat)
        this.btnLeave = this.findViewById(R.id.btn_delete_chat)
        this.membersListView = this.findViewById(R.id.members_list)
        this.adminsListView = this.findViewById(R.id.admins_list)
    }
    // Stretches the gradient down to the current top of the sliding panel
    private fun applyGradientHeight(message: Float) {
        val layoutParams = this.gradientView.layoutParams as FrameLayout.LayoutParams
        // For example, a panel top at 300px with a 204px offset (68dp at density 3) gives a
        // gradient height of 504px.
        val measure = (message + this.gradientOffset).toInt()
        if (layoutParams.height != measure) {
            layoutParams.height = measure
        }

        this.gradientView.layoutParams = layoutParams
    }

}
