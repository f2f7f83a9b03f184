/*
 * Callbacks through which the country list reports a selection or a back press.
 */
package com.jalranex.droidtranslator.presentation.ui.fragments

import com.jalranex.droidtranslator.model.dicts.PhoneCodeModel

interface CountryListListener {
    fun onCountrySelected(countryModel: PhoneCodeModel)
    fun onBackPressed()
}
