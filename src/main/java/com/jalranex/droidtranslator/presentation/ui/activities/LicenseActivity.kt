/*
 * Shows the bundled licenses page from the app assets in a WebView under a toolbar whose up arrow
 * closes the screen. onCreate installs the toolbar as the action bar, sets up the WebView and
 * loads the page, and onOptionsItemSelected handles the up arrow.
 */
package com.jalranex.droidtranslator.presentation.ui.activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import com.jalranex.droidtranslator.R

/**
 * License activity
 */

class LicenseActivity : AppCompatActivity() {

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_license)

        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)


        webView = findViewById(R.id.wvLicenses)

        // Pinch zoom stays on while the on-screen zoom buttons are hidden, and text autosizing
        // lets the layout resize text for reading.
        with(webView) {
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING

            setVerticalScrollBarEnabled(false)
            setHorizontalScrollBarEnabled(false)
        }

        webView.loadUrl("file:///android_asset/licenses.html");
    }

    /**
     * Only the home (up) item is handled, by finishing the activity and reporting the event
     * consumed; any other item goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }
}
