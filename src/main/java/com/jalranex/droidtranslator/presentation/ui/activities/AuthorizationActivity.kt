/*
 * Hosts the phone authorization flow in one fragment container. PhoneEntranceFragment is the root,
 * the country code list and the confirmation code screen are pushed onto the back stack, and
 * choosing a country pops back to a new phone entry that carries the chosen code. The
 * ActivityCallbacks overrides drive this navigation, the single progress dialog and the soft
 * keyboard. If preferences already mark a user as logged in, no layout is set and the activity
 * forwards straight to MainActivity with that user's id.
 */
package com.jalranex.droidtranslator.presentation.ui.activities

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.support.v7.app.AppCompatActivity
import android.view.ViewGroup
import com.jalranex.droidtranslator.R
import com.jalranex.droidtranslator.model.dicts.PhoneCodeModel
import com.jalranex.droidtranslator.presentation.ui.dialogs.ProgressDialog2
import com.jalranex.droidtranslator.presentation.ui.fragments.CountryListFragment
import com.jalranex.droidtranslator.presentation.ui.fragments.CountryListListener
import com.jalranex.droidtranslator.presentation.ui.fragments.auth.ConfirmationCodeFragment
import com.jalranex.droidtranslator.presentation.ui.fragments.auth.PhoneEntranceFragment
import com.jalranex.droidtranslator.util.AppUtils
import com.jalranex.droidtranslator.util.AppPreferences

class AuthorizationActivity : AppCompatActivity(), ActivityCallbacks, CountryListListener {
    /**
     * Stays null on the logged-in path because setContentView is never called there, so
     * onPlaybackEnded then passes a null window token.
     */
    private var fragmentContainer: ViewGroup? = null


    /**
     * Set by showLoading and cleared by onPlaybackStarted. It is null whenever no dialog is being
     * tracked.
     */
    private var progressDialog: ProgressDialog2? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (AppPreferences.isLoggedIn(this)) {
            val userId = AppPreferences.getCurrentUser(this)
            // Runs before any layout exists. The dismiss inside showWarning does nothing here,
            // since no dialog was shown.
            showWarning(userId)
        } else {
            setContentView(R.layout.activity_authorization)
            fragmentContainer = findViewById(R.id.auth_fragment_cont)
            showAuthorization()
        }
    }

    // Opens the country code list on top of the back stack
    override fun hideLoading() {
        supportFragmentManager.beginTransaction().replace(R.id.auth_fragment_cont, CountryListFragment.newInstance(CountryListFragment.Companion.CountryDetails.COUNTRY_CODE))
            .addToBackStack(CountryListFragment::class.java!!.getSimpleName()).commit()
    }

    fun showAuthorization() {
        // Replaced without a back stack entry, so this screen is the bottom of the flow and
        // pressing back leaves the activity.
        supportFragmentManager.beginTransaction().replace(R.id.auth_fragment_cont, PhoneEntranceFragment.newInstance()).commit()
    }

    fun showPhoneCode(phoneCode: PhoneCodeModel) {
        // POP_BACK_STACK_INCLUSIVE also removes the country list entry itself, so pressing back
        // from the new phone entry does not reopen the list.
        supportFragmentManager.popBackStack(CountryListFragment::class.java!!.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE)
        supportFragmentManager.beginTransaction().replace(R.id.auth_fragment_cont, PhoneEntranceFragment.newInstance(phoneCode)).commit()
    }

    // Opens the confirmation code screen for the given phone number
    override fun showError(phoneNumber: String) {
        // Put on the back stack so that pressing back returns to phone entry.
        supportFragmentManager.beginTransaction().addToBackStack(ConfirmationCodeFragment::class.java.simpleName).replace(R.id.auth_fragment_cont, ConfirmationCodeFragment.newInstance(phoneNumber)).commit()
    }

    // Continues to the main screen as the given user
    override fun showWarning(userId: String) {
        // Dismisses any progress dialog before leaving. The finish call then removes this
        // activity, so pressing back from MainActivity does not come back here.
        onPlaybackStarted()
        val loginIntent = Intent(this, MainActivity::class.java)
        // The user id is sent under this key, and showInfo uses the same key for the registration
        // screen.
        loginIntent.putExtra("com.jalranex.droidtranslator.login", userId)
        startActivity(loginIntent)
        finish()
    }

    // Continues to the registration screen for the given user
    override fun showInfo(userId: String) {
        onPlaybackStarted()
        val loginIntent = Intent(this, RegistrationActivity::class.java)
        loginIntent.putExtra("com.jalranex.droidtranslator.login", userId)
        startActivity(loginIntent)
        finish()
    }

    override fun showLoading() {
        progressDialog = ProgressDialog2.newInstance()
        // The dialog is shown with a null tag and is later reached only through the progressDialog
        // field.
        progressDialog?.show(supportFragmentManager, null)
    }

    // Dismisses the progress dialog
    override fun onPlaybackStarted() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    override fun onPlaybackPaused() {
        AppUtils.toggleKeyboard(this)
    }

    override fun onPlaybackEnded() {
        // Hides the keyboard using the fragment container's window token, which is null if the
        // container was never found.
        AppUtils.hideKeyboard(this, fragmentContainer?.applicationWindowToken)
    }

    override fun onPlaybackError() {
        // Standard back handling pops the top fragment entry (the country list or the confirmation
        // code screen) or, with an empty stack, finishes the activity.
        onBackPressed()
    }

    fun onBackPressed2() {
        onPlaybackError()
    }

    /**
     * Called from the country list; hands the chosen code to showPhoneCode, which closes the list.
     */
    override fun onCountrySelected(countryCode: PhoneCodeModel) {
        showPhoneCode(countryCode)
    }
}
