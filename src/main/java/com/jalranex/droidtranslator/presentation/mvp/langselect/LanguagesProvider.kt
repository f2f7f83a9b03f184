/*
 * Supplies the full language list as a Single that reads LanguagesDictionary on the io scheduler
 * and emits on the main thread.
 */
package com.jalranex.droidtranslator.presentation.mvp.langselect

import com.jalranex.droidtranslator.model.dicts.LanguagesDictionary
import com.jalranex.droidtranslator.presentation.mvp.BasePresenter
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class LanguagesProvider : BasePresenter() {

    /**
     * Fetched on first use, on the io thread, through the inherited context.
     */
    private val languageDictionary: LanguagesDictionary by lazy { LanguagesDictionary.getInstance(context) }

    fun getLanguages(): Single<List<LanguagesDictionary.Lang>> {
        return Single.fromCallable<List<LanguagesDictionary.Lang>> { this.languageDictionary.languages }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

}
