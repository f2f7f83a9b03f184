/*
 * A search screen for finding a user by the text typed into the search field. Both the keyboard's
 * search action and the next button hide the keyboard and pass the field's current text to the
 * presenter. The activity is also the presenter's view, so a match opens FoundContactActivity with
 * that user and no match shows a short toast.
 */
package com.jalranex.droidtranslator.presentation.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatEditText
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast
import com.jalranex.droidtranslator.R
import com.jalranex.droidtranslator.model.User
import com.jalranex.droidtranslator.presentation.mvp.addcontact.AddContactPresenter
import com.jalranex.droidtranslator.presentation.mvp.addcontact.AddContactView
import com.jalranex.droidtranslator.util.AppUtils

class AddContactActivity : AppCompatActivity(), AddContactView {

    private lateinit var backButton: View
    private lateinit var nextButton: View
    private lateinit var searchEditText: AppCompatEditText

    private lateinit var presenter: AddContactPresenter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_contact_layout)

        // The presenter gets this activity as its view and must exist before the listeners below
        // can fire.
        presenter = AddContactPresenter(this)

        backButton = findViewById(R.id.btnBack)
        nextButton = findViewById(R.id.btnNext)
        searchEditText = findViewById(R.id.etSearch)

        // Only the IME search action is handled and reported as consumed. For any other action the
        // listener returns false, so the editor's default handling still runs.
        searchEditText.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
            var handled = false
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                AppUtils.hideKeyboardFromView(v)
                // The raw field text is passed as is, without trimming, so an empty or blank query
                // still reaches findUser.
                presenter.findUser(searchEditText.text.toString())

                handled = true
            }
            handled
        })

        backButton.setOnClickListener {
            onBackPressed()
        }

        // This follows the same path as the keyboard search, using the clicked button's view to
        // hide the keyboard.
        nextButton.setOnClickListener {
            AppUtils.hideKeyboardFromView(it)
            presenter.findUser(searchEditText.text.toString())
        }
    }

    override fun showUser(user: User) {
        FoundContactActivity.launch(this, user)
    }

    override fun onUserNotFound() {
        Toast.makeText(this, R.string.user_not_found, Toast.LENGTH_SHORT).show()
    }
    companion object {
        @JvmStatic
        fun start(context: Context) {
            val intent = Intent(context, AddContactActivity::class.java)
            context.startActivity(intent)
        }
    }
}
