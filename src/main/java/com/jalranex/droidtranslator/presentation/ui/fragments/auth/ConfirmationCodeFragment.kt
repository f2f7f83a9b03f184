/*
 * Shows the screen where the user enters a confirmation code sent to a phone number. newInstance
 * stores the type and phone in the arguments, and onViewCreated builds a ConfirmationCodePresenter
 * from them and asks it to send a code at once. The pin view's text switches the done button and
 * the "not received" link, and submitCode checks the network and a non-blank code before handing
 * the code to the presenter. The presenter reports back through the ConfirmationCodeView methods,
 * which set error text, show toasts or forward to the activity through the AuthBaseFragment
 * helpers. The presenter is lateinit, so submitCode and onDestroy depend on both argument keys
 * having been present.
 */
package com.jalranex.droidtranslator.presentation.ui.fragments.auth

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast

import com.jalranex.droidtranslator.R
import com.jalranex.droidtranslator.presentation.mvp.confirmation.presenter.ConfirmationCodePresenter
import com.jalranex.droidtranslator.presentation.mvp.confirmation.view.ConfirmationCodeView
import com.jalranex.droidtranslator.presentation.ui.controls.pinview.PinView
import com.jalranex.droidtranslator.util.AnalyticsTracker
import com.jalranex.droidtranslator.util.NetworkUtils

class ConfirmationCodeFragment : AuthBaseFragment(), ConfirmationCodeView {

    private lateinit var presenter: ConfirmationCodePresenter

    private lateinit var toolbarTitle: TextView
    private lateinit var confirmPinView: PinView
    private lateinit var confirmationTitleText: TextView
    private lateinit var wrongCodeText: TextView
    private lateinit var notReceivedText: TextView
    private lateinit var doneButton: TextView

    private lateinit var backButton: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_confirmation, container, false)

        toolbarTitle = root.findViewById(R.id.tv_auth_toolbar_title)
        confirmationTitleText = root.findViewById(R.id.tv_auth_toolbar_desc)

        confirmPinView = root.findViewById(R.id.pv_confirm_code)
        // Only IME_ACTION_DONE is consumed by returning true; any other action returns false and
        // gets the default handling.
        confirmPinView.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitCode()
                return@OnEditorActionListener true
            }
            false
        })
        wrongCodeText = root.findViewById(R.id.tv_wrong_code)
        notReceivedText = root.findViewById(R.id.tv_send_code_again)
        notReceivedText.setOnClickListener { navigateToNext() }

        doneButton = root.findViewById(R.id.tv_auth_toolbar_next)
        doneButton.setOnClickListener { submitCode() }

        backButton = root.findViewById(R.id.btnBack)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let {
            // The presenter is created only when both keys exist, and newInstance always writes
            // both.
            if (it.containsKey(KEY_CONFIRMATION_TYPE) && it.containsKey(KEY_CONFIRMATION_EMAIL)) {
                val type = it.getString(KEY_CONFIRMATION_TYPE)!!
                val email = it.getString(KEY_CONFIRMATION_EMAIL)!!

                presenter = ConfirmationCodePresenter(this, type, email)

                // The code is requested as soon as the view is ready, without waiting for any user
                // action.
                presenter.resendCode()
            }
        }

        confirmPinView.isFocusableInTouchMode = true
        confirmPinView.requestFocus()

        toolbarTitle.setText(R.string.auth_confirmation_code)

        confirmPinView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // An empty pin shows the "not received" link and disables done; any input swaps
                // the two.
                if (s.isNotEmpty()) {
                    notReceivedText.visibility = View.INVISIBLE
                    doneButton.isEnabled = true
                } else {
                    notReceivedText.visibility = View.VISIBLE
                    doneButton.isEnabled = false
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })

        backButton.setOnClickListener {
            navigateToNext()
        }
    }

    override fun showEmailConfirmation(email: String?) {
        // Both the email and phone variants set the same string, formatted with no arguments.
        confirmationTitleText.text = getString(R.string.login_confirmation_text, *emptyArray<Any>())
    }

    override fun showPhoneConfirmation(phone: String?) {
        confirmationTitleText.text = getString(R.string.login_confirmation_text, *emptyArray<Any>())
    }

    override fun onStop() {
        super.onStop()
        // Runs every time the fragment stops, including when the app goes to the background.
        navigateToWelcome()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.run2()
    }

    private fun submitCode() {
        // Called before the network and input checks, so it runs even when the submit is rejected.
        navigateToLogin()
        if (!NetworkUtils.isNetworkAvailable()) {
            Toast.makeText(context, R.string.check_network_message, Toast.LENGTH_LONG).show()
            return
        }
        val confirmationCode = confirmPinView.text.toString()
        // The trimmed length is checked, so whitespace-only input such as "  " (length 2, trimmed
        // 0) is rejected with a toast.
        if (TextUtils.getTrimmedLength(confirmationCode) > 0) {
            AnalyticsTracker.getInstance().sendEvent("authorization", "ConfirmationCodeDONE", "ConfirmationCodeFragment")
            presenter.confirmCode(confirmationCode)
            // Runs after the presenter call and goes through this class's override, clearing any
            // earlier wrong-code state.
            hideProgress2()
        } else {
            Toast.makeText(context, R.string.enter_code_message, Toast.LENGTH_SHORT).show()
            confirmPinView.requestFocus()
        }
    }

    override fun showResendOption() {
        hideProgress()
        navigateToLogin()
        // The assertion requires the fragment to be attached; the fragment then removes itself
        // from the activity's manager.
        val fm = activity!!.supportFragmentManager
        val ft = fm.beginTransaction()
        ft.remove(this)
        ft.commit()
        try {
            // Forces the removal to run at once; an IllegalStateException from this call is
            // swallowed, and the committed transaction stays queued.
            fm.executePendingTransactions()
        } catch (ex: IllegalStateException) {
            // a failure to execute the pending transactions is ignored
        }
    }

    override fun saveUserId(userId: String?) {
        // The done button is disabled and shows a wait message, so it cannot be submitted again.
        doneButton.setText(R.string.common_please_wait)
        doneButton.isEnabled = false
        Toast.makeText(context, R.string.error_authorization_successful_message, Toast.LENGTH_SHORT).show()
    }

    override fun showServiceUnavailable(userId: String) {
        getNavigator()?.showInfo(userId)
    }

    override fun onLoginSuccess(userId: String) {
        getNavigator()?.showWarning(userId)
    }

    override fun showLoginError() {
        hideProgress()
        Toast.makeText(context, R.string.unchecked_error, Toast.LENGTH_SHORT).show()
    }

    /**
     * Clears the pin error marker and hides the wrong-code text before calling the base version.
     */
    override fun hideProgress2() {
        confirmPinView.setError(false)
        wrongCodeText.visibility = View.GONE
        super.hideProgress2()
    }

    override fun showGenericError() {
        hideProgress()
        Toast.makeText(context, R.string.error_authorization_failed_message, Toast.LENGTH_SHORT).show()
    }

    override fun showWrongCode() {
        AnalyticsTracker.getInstance().sendEvent("authorization", "WrongConfirmationCode", "ConfirmationCodeFragment")
        confirmPinView.setError(true)
        wrongCodeText.visibility = View.VISIBLE
        wrongCodeText.setText(R.string.wrong_confirmation_code)
    }

    /**
     * Unlike showWrongCode, this neither marks the pin view as an error nor sends an analytics
     * event.
     */
    override fun showCodeExpired() {
        wrongCodeText.visibility = View.VISIBLE
        wrongCodeText.setText(R.string.expired_confirmation_code)
    }

    companion object {
        private const val KEY_CONFIRMATION_TYPE = "ConfirmationCodeFragment_key_type"
        private const val KEY_CONFIRMATION_EMAIL = "ConfirmationCodeFragment_key_email"
        private const val KEY_CONFIRMATION_TYPE_PHONE = "ConfirmationCodeFragment_type_phone"

        fun newInstance(phone: String): ConfirmationCodeFragment {
            val args = Bundle()
            args.putString(KEY_CONFIRMATION_TYPE, KEY_CONFIRMATION_TYPE_PHONE)
            // The phone is stored under the email key, and onViewCreated reads it back as the
            // presenter's third argument.
            args.putString(KEY_CONFIRMATION_EMAIL, phone)
            val fragment = ConfirmationCodeFragment()
            fragment.arguments = args
            return fragment
        }
    }

}
