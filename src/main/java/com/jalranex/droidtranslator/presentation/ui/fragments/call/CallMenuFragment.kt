/*
 * Renders the in-call control bar and connects its buttons to a CallMenuPresenter. newInstance
 * keeps the presenter in a field and registers the fragment with it through setCallScreen, and
 * onCreateView then caches the button and icon views in nullable fields. Most FlagView callbacks
 * update a single control: its selected state, an alpha of 1.0 or 0.2, its enabled flag, and in
 * several cases its click listener, so a control responds to taps only after its callback has run
 * on a created view. A callback that arrives before onCreateView finds null fields, does nothing
 * and is not replayed later.
 */
package com.jalranex.droidtranslator.presentation.ui.fragments.call

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import com.jalranex.droidtranslator.R
import com.jalranex.droidtranslator.callbacks.OnCompleteListener
import com.jalranex.droidtranslator.model.User
import com.jalranex.droidtranslator.presentation.mvp.call.presenter.CallMenuPresenter
import com.jalranex.droidtranslator.presentation.mvp.flags.FlagView
import com.jalranex.droidtranslator.util.AnalyticsTracker
import com.jalranex.droidtranslator.util.PermissionChecker

class CallMenuFragment : Fragment(), FlagView {

    /**
     * Set only by storePresenter from newInstance; every click handler below reads it, so the
     * fragment must be created through newInstance.
     */
    private lateinit var presenter: CallMenuPresenter

    /**
     * Null when the hosting activity does not implement OnCompleteListener; onViewCreated then
     * notifies no one.
     */
    private var listener: OnCompleteListener? = null
    /**
     * Kept so showContent can make a tap on the menu background resume the call.
     */
    private var rootView: View? = null

    private var endCallButton: ImageView? = null

    /**
     * In each button/icon pair, the button is the container whose alpha and enabled flag change,
     * and the icon carries the selected state; hold and speaker take their click listener on the
     * button, the others on the icon.
     */
    private var holdButton: View? = null
    private var holdIcon: View? = null

    private var muteButton: View? = null
    private var muteIcon: ImageView? = null

    private var videoButton: View? = null
    private var videoIcon: ImageView? = null

    private var speakerButton: View? = null
    private var speakerIcon: ImageView? = null

    private var translatingButton: View? = null
    private var translatingIcon: ImageView? = null

    private var synthesizerButton: View? = null
    private var synthesizerIcon: ImageView? = null

    private fun storePresenter(presenter: CallMenuPresenter) {
        this.presenter = presenter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The safe cast yields null instead of throwing when the activity is not an
        // OnCompleteListener.
        listener = activity as? OnCompleteListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val root = inflater.inflate(R.layout.fragment_call_menu, container, false)
        rootView = root
        endCallButton = root.findViewById<ImageView>(R.id.btn_call_end)
        holdIcon = root.findViewById<View>(R.id.btn_hold_icon)
        holdButton = root.findViewById<View>(R.id.btn_hold)
        muteIcon = root.findViewById<ImageView>(R.id.btn_mute_icon)
        muteButton = root.findViewById<View>(R.id.btn_mute)
        videoIcon = root.findViewById<ImageView>(R.id.btn_video_icon)
        videoButton = root.findViewById<View>(R.id.btn_video)
        speakerIcon = root.findViewById<ImageView>(R.id.btn_speaker_icon)
        speakerButton = root.findViewById<View>(R.id.btn_speaker)
        translatingIcon = root.findViewById<ImageView>(R.id.btn_translating_icon)
        translatingButton = root.findViewById<View>(R.id.btn_translating)
        synthesizerIcon = root.findViewById<ImageView>(R.id.btn_synthesizer_icon)
        synthesizerButton = root.findViewById<View>(R.id.btn_synthesizer)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (listener != null) {
            // Runs only after onCreateView has filled the view fields, so the host learns when the
            // controls can take updates.
            listener!!.onComplete2()
        }
    }

    /**
     * Restores the video control to full alpha and enabled, undoing clearAll, sets the icon's
     * selected state from visible, and installs the icon's click handler again.
     */
    override fun setVisible(visible: Boolean) {
        if (videoButton != null) {
            videoButton!!.setAlpha(1.0f)
            videoButton!!.setEnabled(true)
        }
        if (videoIcon != null) {
            videoIcon!!.setSelected(visible)
            videoIcon!!.setOnClickListener({ v ->
                AnalyticsTracker.getInstance().sendEvent("call", "VideoCall", "CallSlideFragment")
                // With CAMERA already granted, toggleVideo() runs at once. Otherwise it runs later from
                // onRequestPermissionsResult, and only if the user grants it.
                if (PermissionChecker.hasPermission(Manifest.permission.CAMERA)) {
                    presenter.toggleVideo()
                } else {
                    // 1753 is the camera permission request code
                    requestPermissions(arrayOf(Manifest.permission.CAMERA), 1753)
                }
            })
        }
    }

    /**
     * Only the mute button's alpha is reset here; its enabled flag is left as it was.
     */
    override fun setEnabled(enabled: Boolean) {
        if (muteButton != null) {
            muteButton!!.setAlpha(1.0f)
        }
        if (muteIcon != null) {
            muteIcon!!.setSelected(enabled)
            muteIcon!!.setOnClickListener({ v ->
                AnalyticsTracker.getInstance().sendEvent("call", "MuteCall", "CallSlideFragment")
                presenter.toggleMicrophone()
            })
        }
    }

    /**
     * The end-call button has no listener until this runs, so tapping it before then does nothing.
     */
    override fun hideLoading() {
        if (endCallButton != null) {
            endCallButton!!.setOnClickListener({ v -> presenter.onCallAbort() })
        }
    }

    override fun setRefreshing(refreshing: Boolean) {
        if (holdIcon != null) {
            holdIcon!!.setSelected(refreshing)
            holdButton!!.setAlpha(1.0f)
            holdButton!!.setOnClickListener({ v -> presenter.toggleHold() })
        }
    }

    /**
     * context is null once the fragment is detached, and the check skips the toast in that case.
     */
    override fun showLoading() {
        if (context != null) {
            Toast.makeText(context, R.string.no_internet_connection, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The listener goes on the speaker button container, not on speakerIcon.
     */
    override fun setSelected(selected: Boolean) {
        if (speakerIcon != null) {
            speakerIcon!!.setSelected(selected)
            speakerButton!!.setOnClickListener({ v ->
                AnalyticsTracker.getInstance().sendEvent("call", "SpeakerCall", "CallSlideFragment")
                presenter.switchSpeaker()
            })
        }
    }

    /**
     * Child controls with their own listeners take their own taps, so only taps elsewhere on the
     * bar reach resumeCall.
     */
    override fun showContent() {
        if (rootView != null) {
            rootView!!.setOnClickListener({ v -> presenter.resumeCall() })
        }
    }

    /**
     * Both views must exist for anything to change; setVisible is the call that brings the control
     * back.
     */
    override fun clearAll() {
        if (videoButton != null && videoIcon != null) {
            videoButton!!.setAlpha(0.2f)
            videoButton!!.setEnabled(false)
            videoIcon!!.setOnClickListener(null)
        }
    }

    /**
     * Changes only the speaker's selected state and leaves the listener set by setSelected in
     * place.
     */
    override fun setLoading(loading: Boolean) {
        if (speakerIcon != null) {
            speakerIcon!!.setSelected(loading)
        }
    }

    /**
     * Updates the translating visuals without touching its click listener, so whatever
     * setErrorState last installed stays active.
     */
    override fun setLoadingState(enabled: Boolean, selected: Boolean) {
        if (translatingButton != null && translatingIcon != null) {
            translatingButton!!.setEnabled(enabled)
            translatingButton!!.setAlpha(if (enabled) 1.0f else 0.2f)
            translatingIcon!!.setSelected(selected)
        }
    }

    /**
     * Example: enabled=false, selected=true gives alpha 0.2, a disabled button, a selected icon
     * and no click listener.
     */
    override fun setErrorState(enabled: Boolean, selected: Boolean) {
        if (translatingButton != null && translatingIcon != null) {
            translatingButton!!.setAlpha(if (enabled) 1.0f else 0.2f)
            translatingButton!!.setEnabled(enabled)
            translatingIcon!!.setSelected(selected)
            if (enabled) {
                translatingIcon!!.setOnClickListener({ v ->
                    AnalyticsTracker.getInstance().sendEvent("call", "TranslationCall", "CallSlideFragment")
                    presenter.toggleCallTranslation()
                })
            } else {
                translatingIcon!!.setOnClickListener(null)
            }
        }
    }

    /**
     * Same pattern as setErrorState for the synthesizer control; a tap here calls toggleSpeaker,
     * while the speaker button calls switchSpeaker.
     */
    override fun setEmptyState(enabled: Boolean, selected: Boolean) {
        if (synthesizerButton != null && synthesizerIcon != null) {
            synthesizerButton!!.setAlpha(if (enabled) 1.0f else 0.2f)
            synthesizerButton!!.setEnabled(enabled)
            synthesizerIcon!!.setSelected(selected)
            if (enabled) {
                synthesizerIcon!!.setOnClickListener({ v ->
                    AnalyticsTracker.getInstance().sendEvent("call", "SynthesizerCall", "CallSlideFragment")
                    presenter.toggleSpeaker()
                })
            } else {
                synthesizerIcon!!.setOnClickListener(null)
            }
        }
    }

    /**
     * Selected state only; the synthesizer's listener and alpha are unchanged.
     */
    override fun setError(error: Boolean) {
        if (synthesizerIcon != null) {
            synthesizerIcon!!.setSelected(error)
        }
    }

    /**
     * Selected state only; unlike setVisible, it neither re-enables the control nor installs a
     * listener.
     */
    override fun setEmpty(empty: Boolean) {
        if (videoIcon != null) {
            videoIcon!!.setSelected(empty)
        }
    }

    /**
     * Selected state of the mute icon only.
     */
    override fun setOnline(online: Boolean) {
        if (muteIcon != null) {
            muteIcon!!.setSelected(online)
        }
    }

    /**
     * Selected state of the hold icon only.
     */
    override fun setTyping(typing: Boolean) {
        if (holdIcon != null) {
            holdIcon!!.setSelected(typing)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The code must match the one passed to requestPermissions above. A cancelled request
        // arrives with empty grantResults and is handed to super, so toggleVideo() is not called.
        if (requestCode == 1753 && grantResults.isNotEmpty()) {
            // Only one permission is requested, so the first result is the only one checked.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                presenter.toggleVideo()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    companion object {

        /**
         * The contact and account login go into the arguments, while the presenter stays in a
         * field and is not kept in the bundle.
         */
        fun newInstance(
                presenter: CallMenuPresenter, contact: User, accountLogin: String): CallMenuFragment {
            val fragment = CallMenuFragment()
            val bundle = Bundle()
            bundle.putParcelable("contact", contact)
            bundle.putString("account_login", accountLogin)
            fragment.arguments = bundle
            fragment.storePresenter(presenter)
            // Runs after storePresenter, so the presenter field is already set by the time the
            // fragment is handed over.
            presenter.setCallScreen(fragment)
            return fragment
        }
    }
}
