/*
 * Presents a chat-creation screen with add-contact and create-group buttons above a sliding-up
 * panel that holds a tabbed contacts pager and a search field. onCreate binds views, sizes the
 * panel, wires the buttons and search, and then checks READ_CONTACTS. The pager and tabs are built
 * only once that permission is present, either right away or later from
 * onRequestPermissionsResult. Search text goes to the current page's fragment through
 * ResultListener, and each page change clears the search and gives the panel that page's
 * RecyclerView to scroll. A user picked through onUser either opens a chat, which finishes this
 * screen, or opens a phone contact profile.
 */
package com.jalranex.droidtranslator.presentation.ui.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.Toast
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.jalranex.droidtranslator.R
import com.jalranex.droidtranslator.callbacks.ResultListener
import com.jalranex.droidtranslator.callbacks.UserCallback
import com.jalranex.droidtranslator.model.User
import com.jalranex.droidtranslator.presentation.ui.adapters.BlockedViewPager
import com.jalranex.droidtranslator.presentation.ui.adapters.ContactsPagerAdapter
import com.jalranex.droidtranslator.util.AppPreferences
import com.jalranex.droidtranslator.util.AppUtils
import com.jalranex.droidtranslator.util.TabFontUtils

class CreateChatActivity: AppCompatActivity(), UserCallback {



    /**
     * Stays null until showContactsView builds it; viewPager and tabLayout are also assigned there
     * rather than in bindViews.
     */
    private var pageChangeListener: TabLayout.TabLayoutOnPageChangeListener? = null
    private lateinit var addContactButton: View
    private lateinit var createGroupButton: View
    private lateinit var gradientView: View
    private lateinit var slidingContent:View
    private lateinit var blockedPermissionContainer: View
    private lateinit var givePermissionButton: View
    private lateinit var clearSearchButton: View
    private lateinit var viewPager: BlockedViewPager
    private lateinit var tabLayout: TabLayout
    private lateinit var searchInput: EditText

    private var pagerAdapter: ContactsPagerAdapter? = null

    private lateinit var slidingLayout: SlidingUpPanelLayout

    /**
     * Matched in onRequestPermissionsResult; results with any other code are handed to the
     * superclass.
     */
    private val permissionRequestCode = 13

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No window background is drawn behind the layout.
        window.setBackgroundDrawable(null)
        setContentView(R.layout.activity_create_chat)
        bindViews()
        setupToolbar()
        setupSlidingPanel()
        setupClickListeners()
        setupSearchInput()
        // Runs last because showContactsView relies on slidingLayout and searchInput, which
        // bindViews has already assigned.
        checkContactsPermission()
    }

    private fun bindViews() {
        addContactButton = findViewById(R.id.btn_add_contact)
        createGroupButton = findViewById(R.id.btn_create_group)
        slidingLayout = findViewById(R.id.sliding_layout)
        slidingContent = findViewById(R.id.sliding_content)
        gradientView = findViewById(R.id.gradient)
        blockedPermissionContainer = findViewById(R.id.blocked_permission_container)
        givePermissionButton = findViewById(R.id.btn_give_permission)
        searchInput = findViewById(R.id.search_edit_text)
        clearSearchButton = findViewById(R.id.btn_search_clear)
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupClickListeners() {
        createGroupButton.setOnClickListener {
            startActivity(Intent(this, CreateGroupActivity::class.java))
        }
        addContactButton.setOnClickListener {
            AddContactActivity.start(this)
        }
    }

    private fun setupSearchInput() {
        // Clearing the text fires onTextChanged, which hides this button and filters with an empty
        // query.
        clearSearchButton.setOnClickListener { searchInput.setText("") }
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
            // Visibility depends on the untrimmed text but filtering uses the trimmed text, so an
            // input of "  " shows the clear button yet filters with "".
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s?.let {
                    if (it.isEmpty()) {
                        clearSearchButton.visibility = View.GONE
                    }else {
                        clearSearchButton.visibility = View.VISIBLE
                    }
                    filterCurrentFragment(it.toString().trim())
                }
            }
        })
    }

    private fun setupSlidingPanel() {
        // Runs once after the first layout pass, when the button's y and measured height are
        // known; removing the listener first keeps later layouts from resizing the panel again.
        createGroupButton.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout() {
                createGroupButton.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // Example: if the panel's layout is 1800px tall, the button sits at y=400 with
                // height 120, and dpToPx(16) gives 48, the collapsed panel height is 1800 - 568 =
                // 1232px, so it starts 16dp below the button.
                val contentBottom = createGroupButton.y + createGroupButton.measuredHeight +
                        AppUtils.dpToPx(16, this@CreateChatActivity)
                slidingLayout.setPanelHeight((slidingLayout.measuredHeight - contentBottom).toInt())
            }
        })
        slidingLayout.addPanelSlideListener(object : SlidingUpPanelLayout.PanelSlideListener {
            override fun onPanelSlide(view: View?, slideOffset: Float) {
                // slideOffset runs from 0 when collapsed to 1 when expanded, so both buttons fade
                // out as the panel rises and are half transparent at the midpoint.
                addContactButton.alpha = 1f-slideOffset
                createGroupButton.alpha = 1f-slideOffset
                applyGradientOffset(slidingContent.y)
            }
            override fun onPanelStateChanged(view: View?, previousState: SlidingUpPanelLayout.PanelState?, newState: SlidingUpPanelLayout.PanelState?) {

            }

        })
    }

    private fun checkContactsPermission() {
        // Below Android M, permissions are granted at install, so the contacts view is shown
        // without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                showContactsView()
            } else {
                showPermissionBlock()
            }
        } else {
            showContactsView()
        }
    }

    /**
     * requestPermissions needs API 23, and this block is reached only from the SDK >= M branch of
     * checkContactsPermission.
     */
    @SuppressLint("NewApi")
    private fun showPermissionBlock() {
        blockedPermissionContainer.visibility = View.VISIBLE
        givePermissionButton.setOnClickListener {
            requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), permissionRequestCode)
        }
    }

    private fun setupViewPager() {
        pagerAdapter = ContactsPagerAdapter(this, supportFragmentManager)
        viewPager.adapter = pagerAdapter
        // Links the tabs to the pager's pages once the adapter is set.
        tabLayout.setupWithViewPager(viewPager)
    }

    private fun showContactsView() {
        blockedPermissionContainer.visibility = View.GONE
        viewPager = slidingLayout.findViewById(R.id.contacts_view_pager)
        tabLayout = slidingLayout.findViewById<TabLayout>(R.id.contacts_tab_layout)
        viewPager.setPageMargin(20)
        // Keeps the tab indicator in sync on swipes. It also resets the search and points the
        // sliding panel at the new page's list, so dragging that list scrolls it instead of moving
        // the panel.
        pageChangeListener = object : TabLayout.TabLayoutOnPageChangeListener(tabLayout){
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                searchInput.setText("")
                val scrollingView = pagerAdapter?.getCachedFragment(position)?.getRecyclerView()
                slidingLayout.setScrollableView(scrollingView)
            }

            // Scroll state changes are not passed on to the tab layout
            override fun onPageScrollStateChanged(state: Int) {}
        }
        TabFontUtils.applyTabFont(tabLayout, this, true)
        tabLayout.addOnTabSelectedListener(EmptyTabSelectedListener())
        // The listener is assigned just above, so the !! here never meets null.
        viewPager.addOnPageChangeListener(pageChangeListener!!)
        setupViewPager()
        // ViewPager does not report a selection for its first page, so page 0 is selected by hand.
        // Posting delays this until after the pending layout, giving the adapter time to have a
        // cached fragment for that page.
        viewPager.post {
            pageChangeListener?.onPageSelected(0)
        }
    }

    /**
     * A query reaches the current page only if its fragment implements ResultListener; for any
     * other page it is dropped.
     */
    private fun filterCurrentFragment(query: String) {
        (pagerAdapter?.getItem(viewPager.currentItem) as? ResultListener)?.onResult(query)
    }

    /**
     * The gradient's height follows the panel content's top edge. Example: if dpToPx(118) gives
     * 354 and the offset is 600, the height becomes 954. Layout params are written back only when
     * the height changes, which avoids a relayout on slide callbacks that leave it unchanged.
     */
    private fun applyGradientOffset(offset: Float) {
        val layoutParams = gradientView.layoutParams as ConstraintLayout.LayoutParams
        val newHeight = AppUtils.dpToPx(118, this)+ offset.toInt()
        if (layoutParams.height != newHeight) {
            layoutParams.height = newHeight
            gradientView.layoutParams = layoutParams
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == permissionRequestCode) {
            // An empty result array, as from an interrupted request, counts as a denial. In that
            // case the toast is shown and the permission block stays visible.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showContactsView()
            } else {
                Toast.makeText(this, R.string.no_permission_contacts, Toast.LENGTH_LONG).show()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun openChat(user: User) {
        ChatActivity.start(this, AppPreferences.getCurrentUser(this), user.userId)
        // Finishing means Back from the chat does not return to this screen.
        finish()
    }

    private fun openPhoneContactProfile(user: User) {
        PhoneContactProfileActivity.launcher.start(this, user.userId)
    }

    override fun onUser(user: User) {
        // Users flagged isDrotrContact can be chatted with; all others open their phone contact
        // profile instead.
        if (user.isDrotrContact) {
            openChat(user)
        }else{
            openPhoneContactProfile(user)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The toolbar's Up arrow behaves exactly like Back.
        return if (item?.itemId == android.R.id.home) {
            onBackPressed()
            true
        }else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Ignores every tab event; tab and page syncing is left to setupWithViewPager and
     * pageChangeListener.
     */
    class EmptyTabSelectedListener: TabLayout.OnTabSelectedListener{
        override fun onTabSelected(tab: TabLayout.Tab) {}

        override fun onTabUnselected(tab: TabLayout.Tab) {}

        override fun onTabReselected(tab: TabLayout.Tab) {}
    }

}
