/*
 * Lets the user pick contacts to start a group chat, then hands the picked users to
 * GroupChatPresenter. onCreate wires the views and the selected-users fragment, then asks the
 * presenter to load contacts, which come back through showContacts. Picking or unpicking a contact
 * in ContactsAdapter2 flows through the adapter's selection listener into SelectedItemsFragment
 * and the "n/200" counter. Removing a chip in the fragment flows back through
 * selectedItemsListener to deselect it in the adapter. The presenter drives the loading dialog,
 * errors and, on success, openChat, which replaces this screen with the new chat.
 */
package com.jalranex.droidtranslator.presentation.ui.activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration
import com.jalranex.droidtranslator.R
import com.jalranex.droidtranslator.callbacks.ItemListener
import com.jalranex.droidtranslator.model.User
import com.jalranex.droidtranslator.presentation.mvp.contacts.GroupChatPresenter
import com.jalranex.droidtranslator.presentation.mvp.contacts.GroupChatView
import com.jalranex.droidtranslator.presentation.ui.adapters.ContactsAdapter2
import com.jalranex.droidtranslator.presentation.ui.dialogs.common.ProgressDialog
import com.jalranex.droidtranslator.presentation.ui.fragments.SelectedItemsFragment

class CreateGroupActivity : AppCompatActivity(), GroupChatView {

    /**
     * Built at construction with this activity as its view, so its callbacks can reach the views
     * only after onCreate has bound them.
     */
    private val presenter = GroupChatPresenter(this)

    private val progressDialog = ProgressDialog()

    private lateinit var listView: RecyclerView
    private lateinit var searchInput: EditText
    private lateinit var btnClearSearch: View
    private lateinit var selectedUsersTitle: TextView
    private lateinit var selectedUsersContainer: FrameLayout
    private lateinit var btnCreateGroup: View

    private lateinit var selectedUsersFragment: SelectedItemsFragment<User>
    private var adapter = ContactsAdapter2(101)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_group)
        initHeader()
        // initUsersList runs before initSelectedUsersFragment, but its listener touches
        // selectedUsersFragment and selectedUsersContainer only when a selection happens, which is
        // after onCreate has assigned both.
        initUsersList()
        initSelectedUsersFragment()
        initSearchViews()
        presenter.loadContacts()
    }

    private fun initSearchViews() {
        btnClearSearch = findViewById(R.id.btn_search_clear)
        // The lambda reads searchInput only when clicked, so it is safe that the field is assigned
        // on the next line. Setting empty text also fires onTextChanged, which hides this button
        // and clears the filter.
        btnClearSearch.setOnClickListener { searchInput.setText("") }
        searchInput = findViewById(R.id.search_edit_text)
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Shows the clear button only while there is text. The adapter gets the trimmed query,
            // so "  ann " filters by "ann", and whitespace-only input filters by "".
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s == null) {
                    return
                }
                if (s.isEmpty()) {
                    btnClearSearch.visibility = View.GONE
                } else {
                    btnClearSearch.visibility = View.VISIBLE
                }
                adapter.filter(s.toString().trim())
            }
        })
    }

    private fun initHeader() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        selectedUsersTitle = findViewById(R.id.selected_users_count)
        btnCreateGroup = findViewById(R.id.btn_create_group)
        btnCreateGroup.setOnClickListener {
            // The adapter owns the selection. The presenter decides what happens next through the
            // view callbacks, such as showNoUsers, showError or openChat.
            val users = adapter.selectedItems
            presenter.createGroupChat(users)
        }
    }

    private fun initSelectedUsersFragment() {
        supportFragmentManager.beginTransaction().apply {
            @Suppress("UNCHECKED_CAST")
            val restored = supportFragmentManager.findFragmentByTag("selected_users") as? SelectedItemsFragment<User>
            selectedUsersFragment = restored ?: SelectedItemsFragment.newInstance<User>(true)
            if (restored == null) add(R.id.selected_users_container, selectedUsersFragment, "selected_users")
            selectedUsersContainer = findViewById(R.id.selected_users_container)
            // Commits even when nothing was added. In that case the transaction is empty.
            commit()
        }
    }

    private fun initUsersList() {
        listView = findViewById(R.id.usersList)
        listView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        listView.adapter = adapter
        listView.addItemDecoration(StickyRecyclerHeadersDecoration(adapter))
        adapter.setSelectionListener(object : ItemListener<User> {
            override fun onAdd(item: User, count: Int) {
                // The listener is attached on every add, so a restored fragment also reports
                // removals to selectedItemsListener.
                selectedUsersFragment.setListener(selectedItemsListener)
                selectedUsersFragment.addItem(item)
                updateSelectedCount(count)
            }

            override fun onRemove(item: User, count: Int) {
                selectedUsersFragment.removeItem(item)
                updateSelectedCount(count)
            }

            override fun onClear() {
            }
        })
        adapter.startSelection()
    }


    private fun updateSelectedCount(selectedCount: Int) {
        // For example, 3 picked contacts shows "3/200". The selected-items strip is hidden while
        // the count is 0.
        selectedUsersTitle.text = "$selectedCount/200"
        selectedUsersContainer.visibility = if (selectedCount == 0) View.GONE else View.VISIBLE
    }


    override fun showLoading() {
        progressDialog.show(supportFragmentManager, "progress")
    }

    override fun hideLoading() {
        progressDialog.dismiss()
    }

    override fun showContacts(users: List<User>) {
        adapter.setContacts(users)
    }

    override fun showError() {
        Toast.makeText(this, R.string.unchecked_error, Toast.LENGTH_SHORT).show()
    }

    override fun openChat(accountId: String, chatId: String) {
        ChatActivity.start(this, accountId, chatId)
        // Finishing after starting the chat means Back from the chat does not return to this
        // picker.
        finish()
    }


    /**
     * Items are Users, matching SelectedItemsFragment<User>.
     */
    private val selectedItemsListener = object : SelectedItemsFragment.ChatItemClickListener<User> {
        override fun onItemAdded(item: User) {
        }

        override fun onItemRemoved(item: User) {
            // Keeps the adapter in step with a chip removed from the fragment by deselecting the
            // user there, then calling removeUser.
            adapter.deselect(item)
            adapter.removeUser(item)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun showNoUsers() {
        Toast.makeText(this, "Please choose contacts", Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.run()
    }
}
