/*
 * Shows a user found by a search and lets the caller add them as a contact. launch passes the User
 * as a parcelable extra. onCreate binds the views, builds a FoundContactPresenter for that user
 * and calls showContact, which renders the user through showUser. The add button goes through the
 * presenter. The presenter shows and hides a progress dialog and ends in openChat or showAddError.
 * openChat closes this screen and opens the chat with MainActivity beneath it in a fresh back
 * stack.
 */
package com.jalranex.droidtranslator.presentation.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.TaskStackBuilder
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatTextView
import android.view.View
import android.widget.Toast

import com.jalranex.droidtranslator.R
import com.jalranex.droidtranslator.model.User
import com.jalranex.droidtranslator.presentation.mvp.foundcontact.FoundContactPresenter
import com.jalranex.droidtranslator.presentation.mvp.foundcontact.FoundContactView
import com.jalranex.droidtranslator.presentation.ui.dialogs.common.ProgressDialog
import com.jalranex.droidtranslator.util.ImageLoader

import de.hdodenhof.circleimageview.CircleImageView

class FoundContactActivity : AppCompatActivity(), FoundContactView {


    companion object {
        fun launch(context: Context, user: User) {
            val intent = Intent(context, FoundContactActivity::class.java)
            // User must be Parcelable. onCreate reads it back with the same "found_user" key.
            intent.putExtra("found_user", user)
            context.startActivity(intent)
        }
    }

    private lateinit var presenter: FoundContactPresenter
    private lateinit var btnBack: View
    private lateinit var btnAdd: View

    private lateinit var ivContactIcon: CircleImageView
    private lateinit var tvContactName: AppCompatTextView
    private lateinit var tvContactPhone: AppCompatTextView
    private lateinit var ivContactCountry: CircleImageView
    private lateinit var tvContactDetails: AppCompatTextView

    private var progressDialog: ProgressDialog? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_found_contact_layout)
        val foundUser = intent.getParcelableExtra<User>("found_user")
        presenter = FoundContactPresenter(this, foundUser)
        btnBack = findViewById(R.id.btnBack)
        btnAdd = findViewById(R.id.btnAddContact)
        ivContactIcon = findViewById(R.id.ivContactIcon)
        tvContactName = findViewById(R.id.tvContactName)
        tvContactPhone = findViewById(R.id.tvContactPhone)
        ivContactCountry = findViewById(R.id.ivContactCountry)
        tvContactDetails = findViewById(R.id.tvContactDetails)

        btnBack.setOnClickListener { onBackPressed() }
        btnAdd.setOnClickListener { presenter.addContact() }

        // Called only after every view is bound, since the presenter renders through showUser into
        // these fields.
        presenter.showContact()
    }

    override fun onDestroy() {
        presenter.run()
        super.onDestroy()
    }

    override fun showUser(user: User) {
        ImageLoader.getInstance().loadProfileImage(user.userId, ivContactIcon, null)
        tvContactName.text = user.name
        // Prefers the first phone number, then the first email, and otherwise shows "". For
        // example, a user with no phones and one email shows that email.
        tvContactPhone.text = user.phones.firstOrNull()?.phone ?: user.emails.firstOrNull()?.email ?: ""
        ImageLoader.getInstance().loadFlagIcon(user.country, ivContactCountry)
        // For example, locale "en" and an online user give "EN, Online".
        tvContactDetails.text = user.locale.toUpperCase() + ", " + (if (user.isOnline()) "Online" else "Offline")
    }

    override fun showInvalidUser() {
        onBackPressed()
    }

    /**
     * The chat is launched with MainActivity placed beneath it, so Back from the chat lands on the
     * main screen rather than this one.
     */
    override fun openChat(accountId: String, userId: String) {
        finish()
        val mainActivityIntent = Intent(this, MainActivity::class.java)
        val chatActivityIntent = ChatActivity.createIntent(this, accountId, userId)
        chatActivityIntent.action = Intent.ACTION_MAIN
        // Together with NEW_TASK, this starts the stack built below as a new task, clearing
        // existing instances of these activities above them.
        chatActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        chatActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        TaskStackBuilder.create(this).apply {
            addNextIntent(mainActivityIntent)
            addNextIntent(chatActivityIntent)
        }.startActivities()

    }

    override fun showProgress() {
        // Each call creates a new dialog and keeps only the latest reference, which is the one
        // hideProgress dismisses.
        progressDialog = ProgressDialog.newInstance()
        progressDialog?.show(supportFragmentManager, ProgressDialog::class.java.simpleName)
    }

    override fun hideProgress() {
        // This is a no-op when no dialog was ever shown.
        progressDialog?.dismiss()
    }

    override fun showAddError() {
        // Every add failure reported by the presenter shows the no-connection message.
        Toast.makeText(this, R.string.error_no_connection_message, Toast.LENGTH_SHORT).show()
    }
}
