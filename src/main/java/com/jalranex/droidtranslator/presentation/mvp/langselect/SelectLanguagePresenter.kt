/*
 * Runs a language picker in single-select or multi-select mode. start loads every language, marks
 * those matching the preselected codes, caches the list, and sends it to the view together with
 * the selected-names summary. Filtering and confirming work on that cached list, so they do
 * nothing until the load has delivered.
 */
package com.jalranex.droidtranslator.presentation.mvp.langselect

import android.util.Log
import com.jalranex.droidtranslator.model.dicts.LanguagesDictionary.Lang
import com.jalranex.droidtranslator.presentation.mvp.BasePresenter2
import io.reactivex.functions.Consumer

class SelectLanguagePresenter(private val multiSelect: Boolean,
                              preselectedCodes: Array<String>?,
                              private val view: SelectLanguageView) : BasePresenter2() {

    private val languagesProvider: LanguagesProvider
    private var languages: List<Lang>? = null
    private val preselectedCodes: Array<String>?

    init {
        languagesProvider = LanguagesProvider()
        this.preselectedCodes = preselectedCodes
    }

    fun getView(): SelectLanguageView {
        return view
    }

    /**
     * Only single-select mode clears the view first.
     */
    fun start() {
        if (!multiSelect) {
            view.clearLanguages()
            view.clearSelection()
        }
        loadLanguages()
    }

    private fun loadLanguages() {
        val subscription = languagesProvider
                .getLanguages()
                .map { allLangs ->
                    if (preselectedCodes != null && preselectedCodes.isNotEmpty()) {
                        allLangs.map { lang ->
                            lang.isSelected = preselectedCodes.contains(lang.twoCharCode)
                            lang
                        }
                    } else {
                        allLangs
                    }
                }
                .subscribe({ list ->
                    languages = list
                    showSelectedNames()
                    view.showLanguages(list)
                }, ErrorLogConsumer)
        bindDisposable(subscription)
    }

    /**
     * Only in multi-select mode; returns the codes of the flagged languages in list order.
     */
    fun confirmSelection() {
        if (multiSelect && languages != null) {
            val selected = languages!!.filter { it.isSelected }
            val codes = selected.map { it.twoCharCode }
            view.returnResult(codes)
        }
    }

    /**
     * Case-insensitive substring match, so an empty filter shows everything; the cached list is
     * not replaced.
     */
    fun filterLanguages(filter: String) {
        if (languages != null) {
            val filtered = languages!!.filter { it.displayName.contains(filter, ignoreCase = true) }
            view.showLanguages(filtered)
        }
    }

    /**
     * Single-select reports the code immediately; otherwise only the summary is rebuilt from the
     * current flags.
     */
    fun onLanguageSelected(position: Int, lang: Lang?) {
        if (!multiSelect && lang != null) {
            view.selectLanguage(lang.twoCharCode)
        } else {
            showSelectedNames()
        }
    }

    private fun showSelectedNames() {
        view.showSelectedText(buildSelectedNames())
    }

    /**
     * With English and French selected this gives "English, French"; before loading it gives "".
     */
    private fun buildSelectedNames(): String {
        return languages?.filter { it.isSelected }
                ?.joinToString(", ", transform = DisplayNameMapper::toDisplayName)
                ?: ""
    }


    private object DisplayNameMapper {
        fun toDisplayName(lang: Lang): String = lang.displayName
    }

    /**
     * Failures are only logged; the view receives nothing.
     */
    private object ErrorLogConsumer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            logError(throwable)
        }

        private fun logError(throwable: Throwable) {
            Log.e("SelectLangPresenter", "Can't select languages:", throwable)
        }
    }

}
