/*
 * Declares the Boolean switches a screen exposes for loading, error, empty, refresh, enabled,
 * visible, selected, online and typing states; the two-argument setters add an animated flag.
 */
package com.jalranex.droidtranslator.presentation.mvp.flags

interface FlagView {
    fun showLoading()
    fun setLoading(isLoading: Boolean)
    fun setLoadingState(isLoading: Boolean, animated: Boolean)
    fun hideLoading()
    fun setError(hasError: Boolean)
    fun setErrorState(hasError: Boolean, animated: Boolean)
    fun showContent()
    fun setEmpty(isEmpty: Boolean)
    fun setEmptyState(isEmpty: Boolean, animated: Boolean)
    fun clearAll()
    fun setRefreshing(isRefreshing: Boolean)
    fun setEnabled(enabled: Boolean)
    fun setVisible(visible: Boolean)
    fun setSelected(selected: Boolean)
    fun setOnline(online: Boolean)
    fun setTyping(typing: Boolean)
}
