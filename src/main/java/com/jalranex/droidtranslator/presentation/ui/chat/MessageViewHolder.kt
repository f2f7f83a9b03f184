/*
 * Base RecyclerView row holder for chat messages: subclasses bind a message and then call the
 * protected helpers to show the day header, the time, the delivery-state icon and the selection
 * toggle. Callers inject listeners, the contact and a gesture listener through setters before
 * binding. Touches reach gesture handling only after setGestureListener has built a detector,
 * since the shared touchListener forwards to it. Clicks and long clicks are passed to the
 * MessageListener only for messages whose state is above zero. Rx subscriptions started by a row
 * go into the container from getDisposables and are cancelled by dispose.
 */
package com.jalranex.droidtranslator.presentation.ui.chat

import android.support.v7.widget.RecyclerView
import android.text.format.DateFormat
import android.util.Log
import android.view.GestureDetector
import android.view.GestureDetector.SimpleOnGestureListener
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.ToggleButton
import com.jalranex.droidtranslator.callbacks.MessageListener
import com.jalranex.droidtranslator.model.AbstractMessage
import com.jalranex.droidtranslator.model.User
import com.jalranex.droidtranslator.util.MessageStatusHelper
import io.reactivex.disposables.CompositeDisposable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

abstract class MessageViewHolder<T : AbstractMessage>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private var gestureDetector: GestureDetector? = null
    private var dateView: TextView? = null
    private var timeView: TextView? = null
    private var statusIcon: ImageView? = null
    /**
     * Must be set through setContact before getContact is called, or Kotlin throws
     * UninitializedPropertyAccessException; invokeContactCallback reads it only when a callback is
     * present.
     */
    private lateinit var contact: User
    private var selectButton: ToggleButton? = null
    private var gestureListener: SimpleOnGestureListener? = null
    private var contactCallback: ((User)->Unit)? = null
    private var stateListener: MessageActionListener? = null
    private var eventListener: MessageListener? = null
    private var actionMode = false
    private var disposables: CompositeDisposable? = null

    /**
     * Shared by every view a subclass attaches it to; it returns false, so nothing is consumed,
     * until setGestureListener has created a detector.
     */
    private val touchListener = object : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean =  gestureDetector?.onTouchEvent(event) ?: false
    }

    protected open fun onItemLongPress() {

    }

    protected open fun onItemTap() {

    }

    protected fun getContact(): User {
        return contact
    }

    open fun setSelectButton(selectButton: ToggleButton?) {
        this.selectButton = selectButton
    }

    /**
     * Passing null clears only the stored listener: a detector built earlier stays in place and
     * keeps receiving touches.
     */
    fun setGestureListener(gestureListener: SimpleOnGestureListener?) {
        this.gestureListener = gestureListener
        if (gestureListener != null) gestureDetector = GestureDetector(itemView.context, gestureListener)
    }

    fun getTouchListener(): View.OnTouchListener {
        return touchListener
    }

    // Creates a fresh container when none exists yet or the previous one was disposed
    protected fun getDisposables(): CompositeDisposable? {
        // dispose() leaves the disposed container in the field, so this check is what lets a
        // recycled row add subscriptions again.
        if (disposables == null || disposables!!.isDisposed) {
            disposables = CompositeDisposable()
        }
        return disposables
    }

    fun setActionMode(actionMode: Boolean) {
        this.actionMode = actionMode
    }

    protected fun setDateView(dateView: TextView?) {
        this.dateView = dateView
    }

    protected fun getTimeView(): TextView? {
        return timeView
    }

    protected fun setTimeView(timeView: TextView?) {
        this.timeView = timeView
    }

    protected fun getStatusIcon(): ImageView? {
        return statusIcon
    }

    protected fun setStatusIcon(statusIcon: ImageView?) {
        this.statusIcon = statusIcon
    }

    open fun getSelectButton(): ToggleButton? {
        return selectButton
    }

    fun getStateListener(): MessageActionListener? {
        return stateListener
    }

    fun setStateListener(stateListener: MessageActionListener?) {
        this.stateListener = stateListener
    }

    fun getEventListener(): MessageListener? {
        return eventListener
    }

    fun setEventListener(eventListener: MessageListener?) {
        this.eventListener = eventListener
    }

    open fun bind(message: T, contact: User) {
        bind(message, contact)
    }

    // Shows the date header only when the message starts a new day
    protected fun updateDateHeader(message: AbstractMessage) {
        // A message without a previous date keeps this false and so always gets a header.
        var sameDay = false
        if (message.getPreviousDate() != null) {
            val messageCal = Calendar.getInstance()
            val previousMessageCal = Calendar.getInstance()
            messageCal.time = message.getDate()
            previousMessageCal.time = message.getPreviousDate()
            // Both fields must match: day 365 of one year and day 1 of the next differ in YEAR,
            // while DAY_OF_YEAR alone would merge the same calendar day of different years.
            sameDay = messageCal[Calendar.YEAR] == previousMessageCal[Calendar.YEAR] &&
                    messageCal[Calendar.DAY_OF_YEAR] == previousMessageCal[Calendar.DAY_OF_YEAR]
        }
        if (!sameDay) {
            if(dateView != null) dateView?.visibility = View.VISIBLE
            // Day, abbreviated month and four-digit year, in the device's default locale.
            val sdf = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
            if (dateView != null) dateView!!.text = sdf.format(message.getDate())
        } else {
            if(dateView != null) dateView!!.visibility = View.GONE
        }
    }

    protected fun setTimeText(message: AbstractMessage?, view: TextView?) {
        // If any input is null the view keeps the text it had, which on a recycled row is the
        // previous message's time.
        if (message != null && view != null && message.getDate() != null) {
            // Follows the device's 24-hour setting: a time of 14:05 renders as "14:05", or as
            // "2:05" followed by the locale's PM marker.
            val fm = if (DateFormat.is24HourFormat(view.context)) "HH:mm" else "h:mm a"
            val dateText = SimpleDateFormat(fm, Locale.getDefault()).format(message.getDate())
            view.text = dateText
        }
    }

    /**
     * Cancels every subscription added through getDisposables; the next getDisposables call starts
     * a new container.
     */
    open fun dispose() {
        disposables?.dispose()
    }

    /**
     * State 0 dims the icon to alpha 0.4 and any other value, such as 2, shows it at 1.0; without
     * a status icon nothing changes at all.
     */
    fun updateState(state: Int) {
        if (statusIcon == null) return
        if (state != 0) {
            statusIcon?.alpha = 1f
        } else {
            statusIcon?.alpha = 0.4f
        }
        statusIcon?.setImageResource(getStateIcon(state))
        // File, audio and image rows take their accessibility label from getStatusName; all other
        // rows use getStatusNameStrict.
        val viewHolderClassName = when (this) {
            is FileMessageViewHolder -> "file"
            is AudioMessageViewHolder -> "file"
            is ImageMessageViewHolder -> "file"
            else -> "text"
        }
        Log.d("ViewHolder", "$viewHolderClassName updateState() called with: state = [$state]")
        if (viewHolderClassName == "file") {
            statusIcon?.contentDescription = MessageStatusHelper.getStatusName(state)
        } else {
            statusIcon?.contentDescription = MessageStatusHelper.getStatusNameStrict(state)
        }
    }

    /**
     * Subclasses map a state value to the drawable resource id shown in the status icon.
     */
    protected abstract fun getStateIcon(state: Int): Int

    fun setContact(contact: User) {
        this.contact = contact
    }

    fun setContactCallback(contactCallback: ((User)->Unit)?) {
        this.contactCallback = contactCallback
    }

    /**
     * Visibility follows the message's own action-mode flag, not this holder's actionMode field;
     * the toggle's checked state mirrors the message's selection.
     */
    protected fun updateSelectButton(message: AbstractMessage) {
        if (message.isActionMode()) {
            getSelectButton()?.setVisibility(View.VISIBLE)
            getSelectButton()?.isChecked = message.isSelected()
        } else {
            getSelectButton()?.setVisibility(View.GONE)
        }
    }

    /**
     * Messages with state 0 or below never show the toggle, even in action mode.
     */
    protected fun updateSelectVisibility(message: AbstractMessage) {
        if (message.getState() > 0) {
            updateSelectButton(message)
        } else {
            getSelectButton()?.setVisibility(View.GONE)
        }
    }

    /**
     * adapterPosition is read when the click happens, not at bind time, so it reflects the row's
     * current place in the adapter.
     */
    protected fun bindClickListeners(info: AbstractMessage) {
        itemView.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                if (info.getState() > 0) {
                    getEventListener()?.onLongClick(info, adapterPosition)
                }
                // The long click is always consumed, even when it is ignored, so the view does not
                // also deliver a plain click for the same press.
                return true
            }
        })
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (info.getState() > 0) {
                    getEventListener()?.onClick(info, adapterPosition)
                }
            }
        })
    }

    /**
     * Does nothing when no callback is set; with one set, setContact must have run first.
     */
    protected fun invokeContactCallback() {
        contactCallback?.invoke(contact)
    }

    /**
     * Subclasses pass an instance to setGestureListener so touches on their views turn into
     * onItemTap and onItemLongPress calls.
     */
    protected inner class MessageGestureListener(private val message: AbstractMessage) : SimpleOnGestureListener() {

        /**
         * Returning true makes the touch listener consume the down event; otherwise
         * GestureDetector would see none of the rest of the gesture and could report no taps or
         * long presses.
         */
        override fun onDown(event: MotionEvent): Boolean {
            return true
        }

        /**
         * Fires only after the double-tap timeout passes without a second tap, so a double tap
         * never triggers onItemTap.
         */
        override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
            onItemTap()
            return true
        }

        /**
         * Consumes double taps so they trigger no action.
         */
        override fun onDoubleTap(event: MotionEvent): Boolean {
            return true
        }

        override fun onLongPress(event: MotionEvent) {
            super.onLongPress(event)
            onItemLongPress()
        }

    }

    /**
     * The rows call onMessageClick on a long press of the message content (the chat screen opens
     * the message's actions there) and onMessageLongClick on a tap of an incoming shared contact
     * (the chat screen offers to add the contact).
     */
    interface MessageActionListener {
        fun onMessageClick(message: AbstractMessage)

        fun onMessageLongClick(message: AbstractMessage)
    }

}
