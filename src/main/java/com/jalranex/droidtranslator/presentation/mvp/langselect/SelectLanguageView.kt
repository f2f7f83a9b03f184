/*
 * Screen callbacks that SelectLanguagePresenter drives: showing and clearing the list and the
 * selection, and returning the chosen codes.
 */
package com.jalranex.droidtranslator.presentation.mvp.langselect

import com.jalranex.droidtranslator.model.dicts.LanguagesDictionary.Lang

interface SelectLanguageView {

    fun clearSelection()

    fun showSelectedText(text: String)

    fun clearLanguages()

    fun selectLanguage(code: String)

    fun showLanguages(languages: List<Lang>)

    fun returnResult(codes: List<String>)

}
