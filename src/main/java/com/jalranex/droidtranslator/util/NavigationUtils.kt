package com.jalranex.droidtranslator.util

import android.support.design.bottomnavigation.LabelVisibilityMode
import android.support.design.widget.BottomNavigationView

object NavigationUtils {

    /**
     * Every tab shows its label, and the items keep their places when another one is selected
     * (no shifting mode).
     */
    fun setupBottomNavigation(navigationView: BottomNavigationView) {
        navigationView.labelVisibilityMode = LabelVisibilityMode.LABEL_VISIBILITY_LABELED
        navigationView.isItemHorizontalTranslationEnabled = false
    }
}
