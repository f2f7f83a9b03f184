/*
 * Displays one phone contact's profile: name, photo and a list of its non-empty phone numbers and
 * emails, plus a button that shares the app as an invitation. The contact id comes in as an intent
 * extra written by start(), and onCreate passes it to PhoneContactPresenter, binds the views and
 * only then calls presenter.start(). The presenter reports back through PhoneContactView:
 * showContactDetails fills the views and the adapter, and showError closes the screen through back
 * navigation.
 */
package com.jalranex.droidtranslator.presentation.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.squareup.picasso.Picasso
import com.jalranex.droidtranslator.R
import com.jalranex.droidtranslator.model.CommunicationModel
import com.jalranex.droidtranslator.model.EmailModel
import com.jalranex.droidtranslator.model.PhoneModel
import com.jalranex.droidtranslator.presentation.mvp.phonecontactprofile.ContactDetails
import com.jalranex.droidtranslator.presentation.mvp.phonecontactprofile.PhoneContactPresenter
import com.jalranex.droidtranslator.presentation.mvp.phonecontactprofile.PhoneContactView
import com.jalranex.droidtranslator.presentation.ui.adapters.CommunicationAdapter
import com.jalranex.droidtranslator.util.AppUtils
import de.hdodenhof.circleimageview.CircleImageView

class PhoneContactProfileActivity : AppCompatActivity(), PhoneContactView {

    private lateinit var presenter: PhoneContactPresenter

    private lateinit var backButton: View
    private lateinit var contactTitleView: AppCompatTextView
    private lateinit var contactNameView: AppCompatTextView
    private lateinit var slidingLayout: SlidingUpPanelLayout
    private lateinit var contactPhotoView: CircleImageView
    private lateinit var sendInvitationButton: View
    private lateinit var contactDetailsList: RecyclerView

    /**
     * The adapter is created on first access, which happens when onCreate attaches it to the list,
     * so later setCommunications calls reach that same instance.
     */
    private val communicationAdapter by lazy { CommunicationAdapter() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.phone_contact_profile_layout)

        // The key must match the one written in start(); if it is absent, the null result goes to
        // the presenter as is.
        val contactId = intent.getStringExtra("phone_contact_id")

        // The presenter is created before the views are bound but started only at the end of
        // onCreate, so callbacks made from start() find every lateinit view set.
        presenter = PhoneContactPresenter(this, contactId)

        backButton = findViewById(R.id.btn_back)

        contactTitleView = findViewById(R.id.tv_contact_title_name)
        contactNameView = findViewById(R.id.tv_user_name)
        slidingLayout = findViewById(R.id.sliding_layout)
        contactPhotoView = findViewById(R.id.iv_contact_icon)
        sendInvitationButton = findViewById(R.id.btn_send_invitation)
        contactDetailsList = findViewById(R.id.rv_communication_item_container)

        // The back button reuses showError, which only performs back navigation.
        backButton.setOnClickListener {
            showError()
        }

        sendInvitationButton.setOnClickListener {
            AppUtils.shareApp(this)
        }

        contactDetailsList.layoutManager = LinearLayoutManager(this)
        contactDetailsList.adapter = communicationAdapter

        presenter.start()
    }

    override fun showContactDetails(contact: ContactDetails) {
        contactTitleView.text = contact.displayName
        contactNameView.text = contact.displayName

        val items = buildCommunicationItems(contact.emails, contact.phones)
        communicationAdapter.setCommunications(items)

        // An empty photo URI skips Picasso and sets the default icon directly; otherwise the same
        // icon serves as placeholder while loading and on load failure.
        if (contact.photoUri.isNotEmpty()) {
            Picasso.get()
                    .load(contact.photoUri)
                    .placeholder(R.drawable.ic_profile_default_icon_big)
                    .error(R.drawable.ic_profile_default_icon_big)
                    .into(contactPhotoView)
        } else {
            contactPhotoView.setImageResource(R.drawable.ic_profile_default_icon_big)
        }
    }

    override fun showError() {
        onBackPressed()
    }

    /**
     * Phones come first, then emails, each kept in input order, and entries whose phone or email
     * text is null or empty are dropped. For example, phones ["", "555"] and emails ["a@b"] give
     * two items: the 555 phone, then the email.
     */
    private fun buildCommunicationItems(emails: List<EmailModel>, phones: List<PhoneModel>): List<CommunicationModel> {
        val items = ArrayList<CommunicationModel>()

        if (phones.isNotEmpty()) {
            phones.forEach {
                if (!TextUtils.isEmpty(it.phone)) items.add(it)
            }
        }

        if (emails.isNotEmpty()) {
            emails.forEach {
                if (!TextUtils.isEmpty(it.email)) items.add(it)
            }
        }

        return items
    }

    /**
     * Builds an explicit intent that carries the contact id under the key onCreate reads, and
     * starts the screen from the given context.
     */
    companion object launcher {
        fun start(context: Context, phoneContactId: String) {
            val intent = Intent(context, PhoneContactProfileActivity::class.java)
            intent.putExtra("phone_contact_id", phoneContactId)
            context.startActivity(intent)
        }
    }


}
