/*
 * Shows a searchable country list in a RecyclerView with sticky headers, drawing either phone
 * codes or flags according to the mode passed to newInstance. onCreateView finds the views, and
 * onViewCreated builds the adapter, wires the back button and search field, and then starts the
 * asynchronous load. The loaded list is kept in countries as the full source for every filter
 * pass, and the adapter only ever receives that list or a filtered copy of it. A picked row or the
 * back button is reported to the hosting activity only if it implements CountryListListener.
 */
package com.jalranex.droidtranslator.presentation.ui.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration
import com.jalranex.droidtranslator.R
import com.jalranex.droidtranslator.model.dicts.PhoneCodeModel
import com.jalranex.droidtranslator.model.dicts.PhonesCodeDictionary
import com.jalranex.droidtranslator.presentation.ui.adapters.PhoneCodeAdapter
import com.jalranex.droidtranslator.util.AppUtils

class CountryListFragment : Fragment() {

    /**
     * Nullable because the views exist only after onCreateView, and every later access goes
     * through a safe call.
     */
    private var recyclerView: RecyclerView? = null
    private var searchEditText: EditText? = null

    private var backButton: View? = null

    private var countryAdapter: PhoneCodeAdapter? = null
    /**
     * Full unfiltered result of the dictionary load; it stays null until the load finishes.
     */
    private var countries: List<PhoneCodeModel>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_country_list, container, false)
        recyclerView = root.findViewById(R.id.rv_country_list)
        searchEditText = root.findViewById(R.id.search_edit_text)
        backButton = root.findViewById(R.id.btnBack)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing argument falls back to COUNTRY_CODE, and a stored string that names no
        // constant makes valueOf throw IllegalArgumentException.
        val details = CountryDetails.valueOf(arguments?.getString(COUNTRY_DETAILS_CODE_KEY) ?: CountryDetails.COUNTRY_CODE.name)
        val drawFlag = when(details) {
            CountryDetails.COUNTRY_CODE -> false
            CountryDetails.COUNTRY_FLAG -> true
        }
        // adapter display mode: 1 for codes, 2 for flags
        countryAdapter = PhoneCodeAdapter(context, if(drawFlag) 2 else 1, object : PhoneCodeAdapter.OnCodeClickListener {
            override fun onCodeClick(model: PhoneCodeModel?) {
                onCountryPicked(model!!)
            }
        })
        recyclerView?.adapter = countryAdapter
        recyclerView?.layoutManager = LinearLayoutManager(context)
        // The decoration takes the adapter itself as its header source; the assertion holds
        // because the adapter was assigned a few lines above.
        recyclerView?.addItemDecoration(StickyRecyclerHeadersDecoration(countryAdapter!!))

        backButton?.setOnClickListener {
            listener?.onBackPressed()
        }

        searchEditText?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Each text change filters again from the full list, so deleting characters widens
                // the result again.
                if (s != null) {
                    filterCountries(s.toString())
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}

        })
        loadCountries()
    }

    /**
     * Results arrive through the listener callback, and until then filterCountries does nothing
     * because countries is still null.
     */
    private fun loadCountries() {
        (PhonesCodeDictionary.getInstance()).getPhoneCodesAsync(object :  PhonesCodeDictionary.IPhoneCodesPreparedListener {
            override fun codesPrepared(phoneCodes: MutableList<PhoneCodeModel>?) {
                countries = phoneCodes
                showCountries(countries)
            }
        })
    }

    /**
     * A null list leaves the adapter untouched; otherwise its data is replaced and the whole list
     * is redrawn.
     */
    private fun showCountries(countries: List<PhoneCodeModel>?) {
        countries?.let {
            countryAdapter?.setPhoneCodes(it)
            countryAdapter?.notifyDataSetChanged()
        }
    }

    private fun onCountryPicked(country: PhoneCodeModel) {
        AppUtils.hideKeyboardFromView(searchEditText)
        listener?.onCountrySelected(country)
    }

    fun filterCountries(filter: String) {
        countries?.let {
            if (filter.isEmpty()) {
                showCountries(it)
            } else {
                // Matching is a case-insensitive substring test on the display name, so "ger"
                // keeps both "Germany" and "Algeria".
                val filteredCountries = it.filter { it.countryDisplayName.toLowerCase().contains(filter.toLowerCase()) }
                showCountries(filteredCountries)
            }
        }

    }

    /**
     * Read again on every access so it follows the current activity, and null when the fragment is
     * detached or the activity lacks the interface.
     */
    private val listener: CountryListListener?
        get() {
            return activity as? CountryListListener
        }

    companion object {
        private val COUNTRY_DETAILS_CODE_KEY = "country_details_code"

        fun newInstance(countryDetails: CountryDetails): CountryListFragment {
            val fragment = CountryListFragment()
            val args = Bundle()
            // The enum name is stored as a string and turned back into the enum by valueOf in
            // onViewCreated.
            args.putString(COUNTRY_DETAILS_CODE_KEY, countryDetails.name)
            fragment.arguments = args
            return fragment
        }

        enum class CountryDetails {
            COUNTRY_CODE,
            COUNTRY_FLAG
        }
    }

}
