/*
 * Callbacks a contacts screen implements so a presenter can switch it between content, empty,
 * error and progress states.
 */
package com.jalranex.droidtranslator.presentation.mvp.contacts.view

interface ContactsView {
    fun showContent()

    fun onRetry()

    fun showEmpty()

    fun showError(error: String)

    fun showMessage(message: String)

    fun showProgress()

    fun hideProgress()

    fun hideProgress2()

    fun clearItems()

    fun showStatus(status: String, text: String)
}
