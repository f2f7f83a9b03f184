/*
 * Collects a phone number and a country code for sign-in and hands both to PhoneEntrancePresenter,
 * which answers through the ContactsView callbacks this fragment implements. onCreateView caches
 * the widgets in nullable fields, and onViewCreated then wires the listeners and creates the
 * presenter. Edits to the code field and taps on the submit controls go to the presenter. Its
 * callbacks switch the country name, flag and wrong-code views between fixed visibility states,
 * show toasts, or forward to the navigator from the auth base class.
 */
package com.jalranex.droidtranslator.presentation.ui.fragments.auth

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.jalranex.droidtranslator.R
import com.jalranex.droidtranslator.contract.Marker
import com.jalranex.droidtranslator.model.dicts.PhoneCodeModel
import com.jalranex.droidtranslator.presentation.mvp.phone.presenter.PhoneEntrancePresenter
import com.jalranex.droidtranslator.presentation.mvp.contacts.view.ContactsView
import com.jalranex.droidtranslator.util.ImageLoader

class PhoneEntranceFragment : AuthBaseFragment(), ContactsView {

    companion object {
        /**
         * The model is stored under "PHONE_CODE_KEY" only when it is non-null, so newInstance()
         * without a model leaves arguments unset and no code is preselected.
         */
        fun newInstance(model: PhoneCodeModel? = null) : PhoneEntranceFragment{
            val fragment = PhoneEntranceFragment()
            model?.let {
                fragment.arguments = Bundle().apply {
                    putParcelable("PHONE_CODE_KEY", model)
                }
            }
            return fragment
        }
    }

    /**
     * This stays null until onViewCreated, so every presenter call here goes through a safe call
     * and is skipped before then.
     */
    private var presenter: PhoneEntrancePresenter? = null
    private var backButton: View? = null
    private var nextButton: View? = null

    private var phoneInput: EditText? = null
    private var countryCodeInput: EditText? = null
    private var countryCodeButton: View? = null

    private var countryFlag: ImageView? = null
    private var countryNameText: TextView? = null

    private var acceptPhoneButton: View? = null

    private var wrongCodeText: TextView? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is inflated without attaching it to the container, and each widget is cached in
        // a field; an id missing from the layout leaves its field null.
        val view: View? = inflater.inflate(R.layout.fragment_phone_entrance, container, false)

        countryCodeInput = view?.findViewById(R.id.tv_country_code)
        countryNameText = view?.findViewById(R.id.tv_country)

        countryFlag = view?.findViewById(R.id.iv_country_flag)
        countryCodeButton = view?.findViewById(R.id.btn_country_code)

        acceptPhoneButton = view?.findViewById(R.id.btn_accept_phone)

        nextButton = view?.findViewById(R.id.tv_auth_toolbar_next)
        backButton = view?.findViewById(R.id.btnBack)

        phoneInput = view?.findViewById(R.id.et_phone_input)

        wrongCodeText = view?.findViewById(R.id.tv_wrong_code)

        return view
    }

    @SuppressLint("MissingPermission")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        backButton?.visibility = View.GONE

        // The watcher is added before the presenter exists, so text changes in that window reach
        // no presenter.
        setupCountryCodeWatcher()

        presenter = PhoneEntrancePresenter(this)
        // The observer is attached only when the host activity implements Marker;
        // otherwise the presenter runs without one.
        if (activity is Marker) presenter?.setAuthObserver(activity as Marker)

        // This runs only after the presenter is created, so a model from newInstance reaches
        // onPhoneCodeSelected.
        arguments?.getParcelable<PhoneCodeModel>("PHONE_CODE_KEY")?.let {
            presenter?.onPhoneCodeSelected(it)
        }

        countryCodeButton?.setOnClickListener { openCountrySelection() }

        acceptPhoneButton?.setOnClickListener { submitPhone() }

        nextButton?.setOnClickListener { submitPhone() }

        // Only the IME Done action submits and returns true; any other action returns false, so
        // the default editor handling still applies.
        phoneInput?.setOnEditorActionListener { _, actionId, _ ->
            var handled = false
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                handled = true
                submitPhone()
            }
            handled
        }
    }

    private fun submitPhone() {
        // Both raw field texts are passed unparsed; a null field gives the string "null" through
        // Kotlin's nullable toString.
        presenter?.submitPhone(countryCodeInput?.text.toString(), phoneInput?.text.toString())
    }

    private fun setupCountryCodeWatcher() {
        // This puts the cursor just after the one-character "+" prefix, at index 1.
        countryCodeInput?.setSelection("+".length)
        countryCodeInput?.addTextChangedListener(object: TextWatcher {
            // Keeps the country code prefixed with "+"
            override fun afterTextChanged(s: Editable?) {
                if (!s.toString().contains("+")) {
                    val textWithoutPlus = "+".substring(0, "+".length - 1)
                    val text = when {
                        s.toString().contains(textWithoutPlus) -> s.toString().replace(Regex(textWithoutPlus), "")
                        else -> s.toString().replace(Regex("+"), "")
                    }
                    // setText fires this watcher again, but the new text now holds "+", so the
                    // branch is not taken a second time and the rewrite stops.
                    countryCodeInput?.setText("+$text")
                    countryCodeInput?.setSelection("+".length)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Every change goes to the presenter, including programmatic ones such as
            // showMessage's setText.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s?.let {
                    presenter?.onCountryCodeChanged(s.toString())
                }
            }
        })
    }

    /**
     * This state hides the wrong-code text, shows the country name and flag, and loads the flag
     * for the two-character code.
     */
    override fun showStatus(countryTwoCharCode: String, countryName: String) {
        // A visibility is assigned only when it differs from the target; a null view is skipped by
        // the safe call.
        if (wrongCodeText?.visibility != View.GONE || wrongCodeText == null)
            wrongCodeText?.visibility = View.GONE

        if (countryNameText?.visibility != View.VISIBLE || countryNameText == null)
            countryNameText?.visibility = View.VISIBLE

        if (countryFlag?.visibility != View.VISIBLE || countryFlag == null)
            countryFlag?.visibility = View.VISIBLE

        countryNameText?.text = countryName

        ImageLoader.getInstance().loadFlagIcon(countryTwoCharCode, countryFlag)
    }

    /**
     * This state hides the flag and the wrong-code text and shows the country-name view with the
     * auth_country_code string.
     */
    override fun onRetry() {
        if (wrongCodeText?.visibility != View.GONE || wrongCodeText == null)
            wrongCodeText?.visibility = View.GONE

        if (countryFlag?.visibility != View.GONE || countryFlag == null)
            countryFlag?.visibility = View.GONE

        if (countryNameText?.visibility != View.VISIBLE || countryNameText == null)
            countryNameText?.visibility = View.VISIBLE

        countryNameText?.setText(R.string.auth_country_code)
    }

    /**
     * This fills the code field, which also triggers the watcher, and moves focus to the phone
     * field.
     */
    override fun showMessage(countryCode: String) {
        countryCodeInput?.setText(countryCode)
        phoneInput?.requestFocus()
    }

    /**
     * This forwards to the navigator's showLoading; nothing happens when getNavigator returns
     * null.
     */
    override fun hideProgress2() {
        getNavigator()?.showLoading()
    }

    override fun showError(phoneNumber: String) {
        getNavigator()?.showError(phoneNumber)
    }

    /**
     * This state hides the name and the flag and shows only the wrong-code text.
     */
    override fun showProgress() {
        if (countryNameText?.visibility != View.GONE || countryNameText == null)
            countryNameText?.visibility = View.GONE

        if (countryFlag?.visibility != View.GONE || countryFlag == null)
            countryFlag?.visibility = View.GONE

        if (wrongCodeText?.visibility != View.VISIBLE || wrongCodeText == null)
            wrongCodeText?.visibility = View.VISIBLE
    }

    override fun showContent() {
        // The message reads as the error prefix, a space, the invalid-number text and a closing
        // period.
        Toast.makeText(context,
            "${getString(R.string.error)} ${getString(R.string.error_invalid_phone_number)}.",
            Toast.LENGTH_LONG).show()
    }

    override fun clearItems() {
        // This is built like the invalid-number toast, but with the no-network message.
        Toast.makeText(context,
            "${getString(R.string.error)} ${getString(R.string.error_no_network_message)}.",
            Toast.LENGTH_LONG).show()
    }

    override fun showEmpty() {
        // This uses the authorization-failed text alone, with no prefix or period added.
        Toast.makeText(context,
            getString(R.string.error_authorization_failed_message),
            Toast.LENGTH_LONG).show()
    }

    private fun openCountrySelection() {
        // The country-code button's click ends here, in the navigator's hideLoading.
        getNavigator()?.hideLoading()
    }

    override fun onDestroy() {
        // The presenter is notified before the base class handles onDestroy.
        presenter?.run2()
        super.onDestroy()
    }
}
