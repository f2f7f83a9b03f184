/*
 * Lets the user pick one or several languages from a searchable list with sticky section headers
 * and returns the choice as the activity result. createIntent writes the multi-selection flag and
 * the preselected codes, and onCreate reads them and passes them to SelectLanguagePresenter. List
 * taps, search text and the done button all go to the presenter, which drives the screen back
 * through SelectLanguageView. The presenter ends the screen with returnResult (an array under
 * "selected_langs") or selectLanguage (one string under "selected_lang").
 */
package com.jalranex.droidtranslator.presentation.ui.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration
import com.jalranex.droidtranslator.R
import com.jalranex.droidtranslator.model.dicts.LanguagesDictionary.Lang
import com.jalranex.droidtranslator.presentation.mvp.langselect.SelectLanguagePresenter
import com.jalranex.droidtranslator.presentation.mvp.langselect.SelectLanguageView
import com.jalranex.droidtranslator.presentation.ui.adapters.LanguageSelectionAdapter
import com.jalranex.droidtranslator.util.AppUtils

class SelectLanguagesActivity : AppCompatActivity(), SelectLanguageView {

    private lateinit var presenter: SelectLanguagePresenter

    private lateinit var backButton: View
    private lateinit var doneButton: View
    private lateinit var selectedLanguagesView: AppCompatTextView
    private lateinit var searchInput: AppCompatEditText
    private lateinit var languagesList: RecyclerView

    private lateinit var languagesAdapter: LanguageSelectionAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_languages)

        // Without the extra this defaults to single selection, and selectedLangs may be null
        // because createIntent stores a null array when it is given no list.
        val isMultiSelection = intent.getBooleanExtra("is_multi_selection", false)
        val selectedLangs = intent.getStringArrayExtra("selected_langs")

        presenter = SelectLanguagePresenter(isMultiSelection, selectedLangs, this)

        backButton = findViewById(R.id.btnBack)
        doneButton = findViewById(R.id.btnDone)
        selectedLanguagesView = findViewById(R.id.tvSelectedLanguages)
        searchInput = findViewById(R.id.etSearch)
        languagesList = findViewById(R.id.rvLanguages)

        // The adapter gets the same flag as the presenter, so both agree on single or multiple
        // selection, and it also supplies headers to the sticky decoration added below.
        languagesAdapter = LanguageSelectionAdapter(isMultiSelection)
        languagesList.layoutManager = LinearLayoutManager(this)
        // Each tap goes to the presenter with its position and language.
        languagesAdapter.setSelectionListener(object : LanguageSelectionAdapter.OnLanguageSelectedListener {
            override fun onLanguageSelected(position: Int, lang: Lang) {
                presenter.onLanguageSelected(position, lang)
            }
        })
        languagesList.adapter = languagesAdapter

        languagesList.addItemDecoration(StickyRecyclerHeadersDecoration(languagesAdapter))
        languagesList.addOnScrollListener(ScrollListener())


        // The keyboard is hidden before leaving, since the search field may still hold focus.
        backButton.setOnClickListener {
            AppUtils.hideKeyboardFromView(it)
            onBackPressed()
        }

        // Confirming only asks the presenter; the presenter decides whether to call returnResult
        // or selectLanguage, and those finish the activity.
        doneButton.setOnClickListener {
            AppUtils.hideKeyboardFromView(it)
            presenter
                    .confirmSelection()
        }

        // Each change re-filters through the presenter using the whole current text, so clearing
        // the field sends an empty string.
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                presenter
                        .filterLanguages(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // do nothing
            }

            override fun afterTextChanged(s: Editable?) {
                // do nothing
            }
        })

        // The presenter starts last, after the adapter and listeners are in place, so its first
        // showLanguages call has a list to fill.
        presenter.start()

    }


    /**
     * Only hides the done button; the list content is left unchanged.
     */
    override fun clearLanguages() {
        doneButton.visibility = View.GONE
    }

    override fun showLanguages(languages: List<Lang>) {
        languagesAdapter.setLanguages(languages)
    }

    /**
     * Only hides the label; its text stays as it was.
     */
    override fun clearSelection() {
        selectedLanguagesView.visibility = View.GONE
    }

    override fun showSelectedText(languages: String) {
        selectedLanguagesView.text = languages
    }

    /**
     * In multi-selection, the list becomes a String array under the same "selected_langs" key that
     * createIntent uses for input, then the activity finishes with RESULT_OK.
     */
    override fun returnResult(languages: List<String>) {
        val result = Intent()
        result.putExtra("selected_langs", languages.toTypedArray())
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    /**
     * In single selection, the code goes back under the separate "selected_lang" key.
     */
    override fun selectLanguage(language: String) {
        val result = Intent()
        result.putExtra("selected_lang", language)
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    /**
     * Hides the soft keyboard as soon as the user starts dragging the list; the settling and idle
     * states are ignored.
     */
    class ScrollListener : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            when (newState) {
                RecyclerView.SCROLL_STATE_DRAGGING -> AppUtils.hideKeyboardFromView(recyclerView) // hide keyboard when scroll list of languages
            }
        }
    }

    companion object launcher {
        /**
         * A null languages list stores a null array extra, which onCreate then reads back as null.
         */
        fun createIntent(context: Context, isMultiSelection: Boolean, languages: List<String>?): Intent {
            val intent = Intent(context, SelectLanguagesActivity::class.java)

            intent.putExtra("is_multi_selection", isMultiSelection)
            intent.putExtra("selected_langs", languages?.toTypedArray())

            return intent
        }
    }

}
