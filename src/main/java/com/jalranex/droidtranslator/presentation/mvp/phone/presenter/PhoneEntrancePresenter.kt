/*
 * Handles phone-number entry. Construction loads the phone-code dictionary asynchronously and,
 * once it arrives, preselects the entry matching repository.simCountry. An explicit pick or a
 * typed country code updates selectedPhoneCode. submitPhone needs both a selection and a code
 * other than a bare "+". It then checks the joined number against Patterns.PHONE and network
 * availability before calling repository.fetchCountry. Only a successful response stores the phone
 * and the send time in AppPreferences.
 */
package com.jalranex.droidtranslator.presentation.mvp.phone.presenter

import android.util.Patterns
import com.jalranex.droidtranslator.contract.Marker
import com.jalranex.droidtranslator.model.dicts.PhoneCodeModel
import com.jalranex.droidtranslator.model.dicts.PhonesCodeDictionary
import com.jalranex.droidtranslator.presentation.mvp.BasePresenter2
import com.jalranex.droidtranslator.presentation.mvp.country.lookup.CountryLookup
import com.jalranex.droidtranslator.presentation.mvp.contacts.view.ContactsView
import com.jalranex.droidtranslator.util.AnalyticsTracker
import com.jalranex.droidtranslator.util.AppPreferences
import com.jalranex.droidtranslator.util.NetworkUtils
import com.jalranex.droidtranslator.util.exceptions.ConfirmCodeAlreadySentException
import com.jalranex.droidtranslator.util.exceptions.WrongAuthValueException
import io.reactivex.functions.Consumer
import retrofit2.Response

class PhoneEntrancePresenter(private val view: ContactsView) : BasePresenter2() {
    /**
     * Stays null until the dictionary callback runs, so typed country codes change nothing before
     * then.
     */
    private var phoneCodes: List<PhoneCodeModel>? = null
    private var selectedPhoneCode: PhoneCodeModel? = null

    private var authObserver: Marker? = null
    private val repository: CountryLookup
    fun setAuthObserver(authObserver: Marker) {
        this.authObserver = authObserver
    }

    fun onPhoneCodeSelected(phoneCode: PhoneCodeModel) {
        selectedPhoneCode = phoneCode
        view.showMessage(phoneCode.phoneCode)
        // The two-letter code is lowercased here, while selectDefaultCountry passes it unchanged.
        view.showStatus(phoneCode.countryTwoCharCode.toLowerCase(),  phoneCode.countryDisplayName)
    }

    fun submitPhone(countryCode: String, phoneNumber: String) {
        AnalyticsTracker.getInstance().sendEvent(
            "authorization",
            "Login Phone",
            "LoginPhoneEntranceFragment"
        )
        // With no selection or only "+" typed, this calls view.showProgress and sends no request.
        if (selectedPhoneCode == null || countryCode == "+") {
            view.showProgress()
            return
        }
        // For example, "+1" and "5550100" join to "+15550100", with no separator added.
        val fullPhoneNumber: String = countryCode + phoneNumber
        // A failed check has already called its own view method inside isValidPhone.
        if (isValidPhone(fullPhoneNumber)) {
            onPhoneNumberReady(fullPhoneNumber)
        }
    }

    fun onCountryCodeChanged(countryCode: String) {
        if (countryCode == "+") {
            view.onRetry()
            return
        }
        // Uses exact string match; when several countries share a code such as "+1", the first in
        // dictionary order is selected.
        val filtered: List<PhoneCodeModel>? = phoneCodes?.filter { it.phoneCode == countryCode }
        // If phoneCodes is still null, filtered is null and the current selection is kept.
        filtered?.let {
            if (it.isNotEmpty()) {
                selectedPhoneCode = it[0]
                view.showStatus(selectedPhoneCode!!.countryTwoCharCode.toLowerCase(),  selectedPhoneCode!!.countryDisplayName)

            } else {
                // Clearing the selection makes a later submitPhone stop at its first check.
                selectedPhoneCode = null
                view.showProgress()
            }
        }
    }


    private fun isValidPhone(fullPhoneNumber: String): Boolean {
        // The format is checked before the network, so each failure makes exactly one view call.
        if (!Patterns.PHONE.matcher(fullPhoneNumber).matches()) {
            view.showContent()
            return false
        }
        if (!NetworkUtils.isNetworkAvailable()) {
            view.clearItems()
            return false
        }
        return true
    }

    fun onPhoneNumberReady(phone: String?) {
        // A null phone does nothing, with no view call and no request.
        phone?.let {
            view.hideProgress2()
            requestConfirmationCode(phone)
        }
    }

    private fun requestConfirmationCode(phone: String) {
        val subscription = repository.fetchCountry(phone).subscribe(
            Consumer<Response<Any>> {
                view.hideProgress()
                if (it.isSuccessful) {
                    // Only a successful response persists the phone and the current time under
                    // "confirm_code_phone".
                    AppPreferences.storeUserPhone(context, phone)
                    AppPreferences.saveConfirmCode(
                        System.currentTimeMillis(),
                        "confirm_code_phone",
                        phone
                    )
                    view.showError(phone)
                } else {
                    // An unsuccessful HTTP response takes the same view path as an unrecognised
                    // error below.
                    view.showEmpty()
                }
            },
            Consumer<Throwable> {
                view.hideProgress()
                it.printStackTrace()

                when (it) {
                    is ConfirmCodeAlreadySentException -> {
                        // An already-sent code leads to the same view call as a success, but
                        // nothing is stored.
                        view.showError(phone)
                    }
                    is WrongAuthValueException -> {
                        view.showContent()
                    }
                    else -> {
                        view.showEmpty()
                    }
                }
            }
        )
        addDisposable(subscription)
    }

    private fun selectDefaultCountry(codes: List<PhoneCodeModel>) {
        // The comparison with countryTwoCharCode is case-sensitive. A null, blank or unmatched
        // country leaves nothing shown. A match is selected here: with the codes already cached
        // this runs inside the constructor, before the view holds this presenter, so the
        // country code watcher cannot select it.
        val country: String? = repository.simCountry
        if (!country.isNullOrBlank()) {
            val result = codes.firstOrNull { it.countryTwoCharCode == country }

            result?.let {
                selectedPhoneCode = it
                view.showStatus(it.countryTwoCharCode, it.countryDisplayName)
                view.showMessage(it.phoneCode)
            }
        }
    }

    private fun loadPhoneCodes() {
        PhonesCodeDictionary.getInstance()
            .getPhoneCodesAsync(object : PhonesCodeDictionary.IPhoneCodesPreparedListener {
                override fun codesPrepared(codes: List<PhoneCodeModel>) {
                    phoneCodes = codes
                    selectDefaultCountry(codes)
                }
            })
    }

    init {
        // The repository is assigned before loadPhoneCodes, because the callback can run during
        // construction and selectDefaultCountry reads it.
        repository = CountryLookup()
        loadPhoneCodes()
    }
}
