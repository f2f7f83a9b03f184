/*
 * Edits a group room's name. The current name and the room id come in as intent extras, built by
 * createIntent. onCreate creates a RenameRoomPresenter for that room and prefills the input. Save
 * trims the text and passes it to the presenter. The presenter answers through showInvalidName,
 * hideProgress or showRoomName, and showRoomName broadcasts a RoomChanged event on EventBus and
 * closes the screen.
 */
package com.jalranex.droidtranslator.presentation.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.Toast

import com.jalranex.droidtranslator.R
import com.jalranex.droidtranslator.model.events.chat_rooms.RoomChanged
import com.jalranex.droidtranslator.presentation.mvp.renameroom.RenameRoomPresenter
import com.jalranex.droidtranslator.presentation.mvp.renameroom.RenameRoomView
import com.jalranex.droidtranslator.presentation.ui.dialogs.common.ProgressDialog
import com.jalranex.droidtranslator.util.AppUtils
import com.jalranex.droidtranslator.xmpp.RoomManager_

import org.greenrobot.eventbus.EventBus

class EditGroupNameActivity : AppCompatActivity(), RenameRoomView {

    private val progressDialog = ProgressDialog()

    private lateinit var presenter: RenameRoomPresenter
    private lateinit var nameInput: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Clears the window's background drawable, so only the content of the layout is drawn
        // behind this screen.
        window.setBackgroundDrawable(null)

        setContentView(R.layout.activity_edit_group_name)
        // Missing extras become "", so the presenter always receives non-null strings.
        val roomName = intent?.extras?.getString("name", "") ?: ""
        val roomMucJid = intent?.extras?.getString("peerId", "") ?: ""
        val roomManager = RoomManager_.getInstance_(this)
        presenter = RenameRoomPresenter(this, roomManager, roomMucJid, roomName)

        initToolbar()
        nameInput = findViewById(R.id.name_input)
        nameInput.setText(roomName)
        // Puts the cursor after the prefilled name, ready for editing.
        nameInput.setSelection(roomName.length)

        findViewById<View>(R.id.btn_save).setOnClickListener { submitName() }
    }

    private fun initToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    override fun showRoomName(peerId: String) {
        // Tells EventBus subscribers that the room with this id changed, and then closes the
        // editor.
        EventBus.getDefault().post(RoomChanged(peerId, false, false))
        finish()
    }

    private fun submitName() {
        val name = nameInput.text.toString()
        // Surrounding spaces are dropped before validation, so "  Team " is submitted as "Team".
        val trimmedName = name.trim()
        presenter.rename(trimmedName)
    }

    override fun showInvalidName() {
        Toast.makeText(this, R.string.incorrect_group_name, Toast.LENGTH_SHORT).show()
    }

    override fun hideProgress() {
        progressDialog.dismiss()
    }

    override fun onDestroy() {
        presenter.run()
        // Hides the keyboard using the input's window token before the activity finishes tearing
        // down.
        AppUtils.hideKeyboard(this@EditGroupNameActivity, nameInput.applicationWindowToken)
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            // The toolbar's up arrow behaves the same as the Back key.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {

        /**
         * The extra keys "name" and "peerId" must match the keys read in onCreate.
         */
        fun createIntent(context: Context, name: String, peerId: String): Intent {
            val intent = Intent(context, EditGroupNameActivity::class.java)
            intent.putExtra("name", name)
            intent.putExtra("peerId", peerId)
            return intent
        }

    }

}
