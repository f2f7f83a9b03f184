/*
 * Hosts a country list and returns the picked country to the caller. onCreate puts a
 * CountryListFragment in flag mode into the container, and when the fragment reports a choice
 * through CountryListListener, onCountrySelected puts the country's countryTwoCharCode in a result
 * intent with RESULT_OK and finishes.
 */
package com.jalranex.droidtranslator.presentation.ui.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.jalranex.droidtranslator.R
import com.jalranex.droidtranslator.model.dicts.PhoneCodeModel
import com.jalranex.droidtranslator.presentation.ui.fragments.CountryListFragment
import com.jalranex.droidtranslator.presentation.ui.fragments.CountryListFragment.Companion.CountryDetails
import com.jalranex.droidtranslator.presentation.ui.fragments.CountryListListener

class SelectCountryActivity : AppCompatActivity(), CountryListListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_select_country_layout)

        showCountryFragment()
    }

    private fun showCountryFragment() {
        // Replace is used rather than add, and it runs on every onCreate, so a fresh fragment
        // takes the place of whatever the container holds.
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.flContainer, CountryListFragment.newInstance(CountryDetails.COUNTRY_FLAG))
                .commit()
    }

    /**
     * Public entry to back navigation that delegates to onBackPressed; no result is set on this
     * path.
     */
    fun onBackClicked() {
        onBackPressed()
    }

    override fun onCountrySelected(countryCode: PhoneCodeModel) {
        val intent = Intent()
        // The caller reads the selection under the "country_code" key.
        intent.putExtra("country_code", countryCode.countryTwoCharCode)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    companion object launcher {
        fun createIntent(context: Context): Intent {
            return Intent(context, SelectCountryActivity::class.java)
        }
    }
}
