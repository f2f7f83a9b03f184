/*
 * Drives one chat screen: ChatPresenter, built in onCreate from the intent extras, pushes
 * messages, titles, statuses and events into this activity through ChatView, and user actions
 * (send, record, attach, call, delete, forward, stickers) go back to the presenter. The message
 * list is a reversed RecyclerView backed by ChatAdapter, and the adapter is assigned only in
 * showPopupItem(ZoomListener, int), so most list methods depend on the presenter calling that
 * first. Emoji/sticker and attachment panels share footerContainer with the soft keyboard,
 * coordinated by keyboardShown and pendingFooterShow. Audio messages play through one MediaPlayer
 * tracked by currentFileMessage and playingPosition, and runtime permission requests are matched
 * to their follow-up actions by numeric request codes in onRequestPermissionsResult.
 */
package com.jalranex.droidtranslator.presentation.ui.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.Picasso;
import com.jalranex.droidtranslator.DROTRApp;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.callbacks.MessageListener;
import com.jalranex.droidtranslator.callbacks.PairListener;
import com.jalranex.droidtranslator.links.YouGiverLinks;
import com.jalranex.droidtranslator.model.AbstractMessage;
import com.jalranex.droidtranslator.model.AddContactItem;
import com.jalranex.droidtranslator.model.FileMessage;
import com.jalranex.droidtranslator.model.SendContactMessage;
import com.jalranex.droidtranslator.model.StickerModel;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.model.events.messaging.LinkPreviewChanged;
import com.jalranex.droidtranslator.model.events.messaging.MessageStateChanged;
import com.jalranex.droidtranslator.model.events.messaging.UpdateCallState;
import com.jalranex.droidtranslator.model.events.messaging.UpdateMessageTranslatingText;
import com.jalranex.droidtranslator.presentation.mvp.chat.ChatHeader;
import com.jalranex.droidtranslator.presentation.mvp.chat.presenter.ChatPresenter;
import com.jalranex.droidtranslator.presentation.mvp.chat.view.ChatView;
import com.jalranex.droidtranslator.presentation.ui.adapters.ChatAdapter;
import com.jalranex.droidtranslator.presentation.ui.chat.AudioMessageViewHolder;
import com.jalranex.droidtranslator.presentation.ui.chat.MessageViewHolder;
import com.jalranex.droidtranslator.presentation.ui.chat.TranslatedAudioViewHolder;
import com.jalranex.droidtranslator.presentation.ui.controls.ImageTransformation;
import com.jalranex.droidtranslator.presentation.ui.controls.KeyboardVisibilityDetector;
import com.jalranex.droidtranslator.presentation.ui.controls.ScaleGestureHandler;
import com.jalranex.droidtranslator.presentation.ui.controls.StickerImageView;
import com.jalranex.droidtranslator.presentation.ui.controls.emoji.EmojiManager;
import com.jalranex.droidtranslator.presentation.ui.controls.emoji.EmojiPickerListener;
import com.jalranex.droidtranslator.presentation.ui.dialog.AddContactDialog;
import com.jalranex.droidtranslator.presentation.ui.dialog.ConfirmActionDialog;
import com.jalranex.droidtranslator.presentation.ui.dialog.DeleteConfirmDialog;
import com.jalranex.droidtranslator.presentation.ui.dialog.LoginConfirmDialog;
import com.jalranex.droidtranslator.presentation.ui.dialog.MessageActionsDialog;
import com.jalranex.droidtranslator.presentation.ui.fragments.MorePagerFragment_;
import com.jalranex.droidtranslator.presentation.ui.fragments.MorePagerFragment;
import com.jalranex.droidtranslator.presentation.ui.fragments.SmilesStickersFragment;
import com.jalranex.droidtranslator.services.DrotrService_;
import com.jalranex.droidtranslator.services.SpeechSynthesizerService;
import com.jalranex.droidtranslator.util.AnalyticsTracker;
import com.jalranex.droidtranslator.util.AppPreferences;
import com.jalranex.droidtranslator.util.AppUtils;
import com.jalranex.droidtranslator.util.FileUtils;
import com.jalranex.droidtranslator.util.NetworkUtils;
import com.jalranex.droidtranslator.util.NotificationHelper_;
import com.jalranex.droidtranslator.util.PermissionChecker;
import com.jalranex.droidtranslator.util.VisibilityAnimator;
import com.jalranex.droidtranslator.util.VoiceRecordTouchListener;
import com.jalranex.droidtranslator.xmpp.CallsManager;
import com.jalranex.droidtranslator.xmpp.CallsManager_;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Unit;

/**
 * Besides the ChatView contract, the activity is the listener for media playback, pair results,
 * sticker clicks, keyboard visibility, the emoji picker and the attachments pager, so those
 * components call straight back into the methods below.
 */
public class ChatActivity extends AppCompatActivity
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, PairListener, ChatView,
        StickerImageView.StickerClickListener, KeyboardVisibilityDetector.KeyboardVisibilityCallback,
        EmojiPickerListener, MorePagerFragment.OnMoreItemClickListener {

    private static final String TAG = "TAG_" + ChatActivity.class.getSimpleName();
    private ChatAdapter adapter;
    private Toolbar toolbar;
    private ImageView statusView;
    private View footerContainer;
    private EditText messageEditText;
    private View smilesButton;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView contactFlagView;
    private View callImageView;
    private View subtitleContainer;
    private View subtitleIconView;
    private View sendView;
    private View recordView;
    private View attachmentsButton;
    private View writeBarMain;
    private View writeBarRecord;
    private View messageBoxBar;
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private FrameLayout progressContainer;
    private ImageView giftView;
    private RelativeLayout multiselectBar;
    private ImageView deleteIcon;
    private ImageView forwardIcon;
    private TextView multiModeTitle;
    private TextView multiModeCounter;
    /**
     * True while the toolbar shows the multi-select bar; enterMultiMode and exitMultiMode are the
     * only places that flip it, and clicks on messages select rows only while it is set.
     */
    private boolean multiMode;
    private View normalModeBar;
    private View actionModeContainer;
    private ScaleGestureHandler touchHandler;
    private View conversationLayout;
    private ChatPresenter presenter;
    private View speechCircle;
    private ImageView recordingCircle;
    private View slideToCancelContainer;
    private FrameLayout typingView;
    private TextView typingText;
    private View backToCallView;
    private View jumpToBottomContainer;
    private TextView unreadCountView;
    /**
     * When true, onStop puts STREAM_MUSIC back to savedVolume and then clears both fields, so the
     * restore happens at most once per lowering.
     */
    private boolean volumeLowered;
    private int savedVolume;
    /**
     * Set when a footer panel is asked for while the keyboard is up. onKeyboardHidden clears
     * it and shows the panel then. Together with onKeyboardShown hiding the footer, this keeps the
     * keyboard and the footer panel from being on screen at the same time.
     */
    private boolean pendingFooterShow = false;
    /**
     * Mirrors the last callback from KeyboardVisibilityDetector; the panel toggles read it to
     * decide whether to show the footer now or defer it to onKeyboardHidden.
     */
    private boolean keyboardShown = false;
    /**
     * Non-null only while the jump-to-bottom slide-in runs; the animator listeners reset it to
     * null on end or cancel, which lets the next show or hide call start a new animation.
     */
    private ViewPropertyAnimator showAnimator;
    private ViewPropertyAnimator hideAnimator;
    private ImageView overlayView;
    /**
     * The single player shared by all audio rows; startAudioPlayback creates it and releasePlayer
     * is what stops and frees it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Shared main-thread handler; the once-a-second playback progress loop in onPrepared posts on
     * it, and onDestroy clears all its pending callbacks.
     */
    private Handler handler;
    /**
     * Adapter position of the audio row loaded into mediaPlayer, or -1 before any playback; it is
     * compared with clicked and seeked positions to decide whether a row owns the player.
     */
    private int playingPosition = -1;
    /**
     * Message whose audio is loaded in mediaPlayer; playback state and track position are written
     * to it so the row can redraw them.
     */
    private FileMessage currentFileMessage;
    /**
     * Kept while the WRITE_CONTACTS request (code 19) is pending so onRequestPermissionsResult can
     * save it after the grant.
     */
    private SendContactMessage pendingContactMessage;
    /**
     * Kept while the CALL_PHONE request (code 20) is pending; its data is handed to
     * presenter.addPeerContact once permission arrives.
     */
    private AddContactItem pendingContactItem;

    @Override
    public void showMessageError(String draftId, String message) {
        // Marks the draft's message as needing translation with the given text, then redraws every
        // row since the method does not know which position the draft sits at.
        adapter.updateTranslationNeeded(draftId, message);
        adapter.refreshAll();
    }

    @Override
    public void updateTranslatingText(UpdateMessageTranslatingText event) {
        adapter.updateTranslatedText(event);
    }

    @Override
    public void setUnreadCount(int receivedMessagesCount) {
        Toast.makeText(this, receivedMessagesCount, Toast.LENGTH_SHORT).show();
    }

    /**
     * The adapter is touched only inside runOnUiThread, so this works whichever thread calls it; a
     * missing adapter or null event makes the call a no-op.
     */
    @Override
    public void updateMessageState(int position, MessageStateChanged event) {
        if (adapter != null && event != null) {
            runOnUiThread(() -> {
                adapter.notifyStateChanged(position, event);
            });
        }
    }

    @Override
    public void scrollTo(int messageIndex) {
        // Only redraws the whole list on the main thread; the list's scroll position is left to
        // the layout manager.
        if (adapter != null) {
            runOnUiThread(() -> {
                adapter.refreshAll();
            });
        }

    }

    @Override
    public void updateCallState(UpdateCallState event) {
        adapter.updateCallState(event);
    }

    @Override
    public void updateLinkPreview(LinkPreviewChanged event) {
        adapter.updateLinkPreview(event);
    }

    @Override
    public void setTypingState(String translatedText, boolean originalText2) {
        // Both arguments go unchanged to ChatAdapter.setTranslationEnabledFor.
        adapter.setTranslationEnabledFor(translatedText, originalText2);
    }

    /**
     * Reads the same extra keys that start, createIntent and createShortcutIntent write: the login
     * becomes the title, the peer id the subtitle, and the parcelable contact the user. With no
     * extras at all the header stays empty; a missing key just yields null for that field.
     */
    private ChatHeader createChatParams() {
        Bundle extras = getIntent().getExtras();
        ChatHeader params = new ChatHeader();
        if (extras != null) {
            params.setTitle(extras.getString("com.jalranex.droidtranslator.account.login"));
            params.setSubtitle(extras.getString("com.jalranex.droidtranslator.peer_id"));
            params.setUser((User) extras.getParcelable("com.jalranex.droidtranslator.contact"));
        }
        return params;
    }

    @Override
    public void showFileProgress(final long startedTime, final long duration, final String id) {
        Log.e(TAG, "showTypingLabel");
        if (typingView.getVisibility() != View.VISIBLE) {
            String typingString = id + " " + getResources().getString(R.string.typing) + "...";
            if (typingView.getVisibility() == View.GONE) {
                typingText.setText(typingString);
                typingView.setVisibility(View.VISIBLE);
            }
            scheduleTypingCheck(startedTime, duration);


        }
    }


    /**
     * Each check measures time elapsed since startedTime and either hides the label or reschedules
     * for the remainder. Example: duration 1000 gives elapsed 1000, which is not over 2500, so it
     * reposts with 2500 - 1000 + 1 = 1501 ms; at elapsed 2501 the label is hidden. new Handler()
     * binds to the calling thread's looper.
     */
    private void scheduleTypingCheck(final long startedTime, final long duration) {
        new Handler().postDelayed(() -> {
            long finished = System.currentTimeMillis() - startedTime;
            if (finished > 2500) {
                typingView.setVisibility(View.GONE);
            } else {
                scheduleTypingCheck(startedTime, 2500 - finished + 1);
            }
        }, duration);
    }

    @Override
    public void clearText() {

        if (backToCallView != null) {
            backToCallView.setVisibility(View.GONE);
        }
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((DROTRApp) getApplication()).getTracker(DROTRApp.TrackerId.APP_TRACKER);
        // Dropping the window background avoids drawing it underneath the layout, which paints the
        // whole screen itself.
        getWindow().setBackgroundDrawable(null);
        AppUtils.showInRecents(this, getIntent());
        setContentView(R.layout.offline_conversation);
        handler = new Handler();
        // Views must be bound before setupToolbar and the presenter run, since both read the view
        // fields.
        bindViews();
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.setType("*/*");
        // Chats opened from a notification or a launcher shortcut start the background service
        // here as well, because no other screen may have started it in that task.
        if (isOpenedFromNotification()) {
            startDrotrService();
        }

        setupToolbar();
        // The presenter gets the header built from the intent and then start() begins loading;
        // view callbacks such as showPopupItem and showChatRoom arrive after this point.
        presenter = new ChatPresenter(this, createChatParams());
        presenter.start();
        // Storage permission is asked for on every creation where it is missing; the answer is
        // handled under request code 11.
        checkStoragePermission();

    }

    /**
     * Called from onCreate for notification launches and from every onResume; startService on an
     * already running service just delivers the intent again.
     */
    private void startDrotrService() {
        final Intent startDROTRServiceIntent = new Intent(this, DrotrService_.class);
        startService(startDROTRServiceIntent);
    }

    /**
     * Delete with any media message in the selection uses the stored choice when the user asked to
     * remember it, otherwise the two-option confirm dialog; text-only selections get the plain
     * confirm dialog, which never deletes from the peer's side.
     */
    private void setupMultiChooseListeners() {
        deleteIcon.setOnClickListener(v -> {
            AnalyticsTracker.getInstance().sendEvent("settings chat", "DeleteMessages", "ChooseMessages");

            if (containsMediaMessages(adapter.getSelectedMessages())) {
                if (AppPreferences.isRememberDeleteChoice(ChatActivity.this)) {
                    deleteMessages(AppPreferences.isDeleteFromDevice(ChatActivity.this));

                } else {
                    showDeleteConfirmDialog();
                }
            } else
                showSimpleDeleteDialog();
        });
        forwardIcon.setOnClickListener(v -> {
            AnalyticsTracker.getInstance().sendEvent("settings chat", "ForwardMessages", "ChooseMessages");

            forwardSelectedMessages();
        });
    }

    /**
     * Emission happens on a computation thread, but because observeOn comes before map, the id
     * mapping, list building and the subscriber all run on the main thread, where startActivity
     * and exitMultiMode must run. An empty selection still opens the contact picker with an empty
     * list.
     */
    private void forwardSelectedMessages() {
        List<AbstractMessage> selectedMessages = adapter.getSelectedMessages();
        Observable.fromIterable(selectedMessages)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                .map(AbstractMessage::getPacketId)
                .toList()
                .map(messages -> {
                    ArrayList<String> messageIds = new ArrayList<>();
                    messageIds.addAll(messages);
                    return messageIds;
                })
                .subscribe((ArrayList<String> objects) -> {
                    startActivity(SelectContactsActivity.newMessagesIntent(this, objects));
                    exitMultiMode();
                });
    }

    private void showDeleteConfirmDialog() {
        DeleteConfirmDialog deleteDialog = new DeleteConfirmDialog(this, getString(R.string.confirm_deleting_the_messages), getString(R.string.delete));
        deleteDialog.setListener(new DeleteConfirmDialog.DeleteListener() {
            // The remember flag is only reported to analytics here; the choice itself is passed on
            // through deleteFromBoth, and the dialog is dismissed after the delete starts.
            @Override
            public void onConfirm(boolean deleteFromBoth, boolean remember) {
                AnalyticsTracker.getInstance().sendEvent("chat", "DeleteMessagesFromChat", "PopupMessagesDeleteConfirmation");
                if (deleteFromBoth) {
                    AnalyticsTracker.getInstance().sendEvent("chat", "DeleteMessagesFromThisDevice", "PopupMessagesDeleteConfirmation");
                }
                if (remember) {
                    AnalyticsTracker.getInstance().sendEvent("chat", "DeleteMessagesRememberMyChoice", "PopupMessagesDeleteConfirmation");
                }
                deleteMessages(deleteFromBoth);
                deleteDialog.dismiss();
            }

            @Override
            public void onDecline() {
                deleteDialog.dismiss();
            }
        });
        deleteDialog.show();
    }

    private void showSimpleDeleteDialog() {
        ConfirmActionDialog multiDeleteDialog = new ConfirmActionDialog(this, getString(R.string.confirm_deleting_the_messages), getString(R.string.delete));
        multiDeleteDialog.setListener(new ConfirmActionDialog.ConfirmActionListener() {

            @Override
            public void onConfirm() {
                // The plain dialog has no side choice, so deletion is requested with
                // deleteFromBoth false.
                deleteMessages(false);
                multiDeleteDialog.dismiss();
            }

            @Override
            public void onDecline() {
                multiDeleteDialog.dismiss();
            }
        });
        multiDeleteDialog.show();
    }

    /**
     * A message counts as media when its type is 2, 5, 7 or 8; the first match returns true and an
     * empty list returns false.
     */
    private boolean containsMediaMessages(List<AbstractMessage> messages) {
        for (AbstractMessage m : messages) {
            if (m.getType() == 2 ||
                    m.getType() == 5 ||
                    m.getType() == 8 ||
                    m.getType() == 7)
                return true;
        }
        return false;
    }

    /**
     * Removes the selected rows in the adapter, then sends the adapter's current selection to the
     * presenter only if it is non-null and non-empty. exitMultiMode runs in either case, so the
     * toolbar and message box come back after every delete.
     */
    private void deleteMessages(boolean deleteFromBoth) {
        adapter.deleteSelected();
        List<AbstractMessage> messages = adapter.getSelectedMessages();
        if (messages != null && messages.size() > 0)
            presenter.deleteMessages(messages, deleteFromBoth);
        exitMultiMode();
    }

    private void setupSendButton() {
        // Sends the trimmed input, then clears the field, which fires the TextWatcher so the
        // presenter sees the empty text, and swaps the send button back to the record button.
        sendView.setOnClickListener(v -> {
            AnalyticsTracker.getInstance().sendEvent("chat", "SendMessage", "ChatActivity");
            presenter.sendMessage(getInputText());
            messageEditText.setText("");
            messageEditText.setFocusableInTouchMode(true);
            messageEditText.requestFocus();
            sendView.setVisibility(View.GONE);
            recordView.setVisibility(View.VISIBLE);
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupTextInput() {
        // Every edit goes to the presenter, and after each change EmojiManager gets the live
        // Editable to replace emoji sequences in it.
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                presenter.onTextChanged(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
                EmojiManager.getInstance().replaceEmojis(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        });
        // Tapping the field closes any footer panel; returning false lets the EditText still
        // handle the touch itself, placing the cursor and raising the keyboard.
        messageEditText.setOnTouchListener((v, event) -> {
            if (!messageEditText.hasFocus()) {
                messageEditText.requestFocus();
            }
            hideFooterPanel();
            return false;
        });
    }

    private void openCamera() {
        presenter.openCamera();
    }

    @Override
    public void openPhotoPicker(String currentPhotoPath) {
        startActivity(PhotoPickerActivity.createIntent(this, currentPhotoPath));
    }

    private void setupFooterButtons() {
        attachmentsButton.setOnClickListener(v -> {
            toggleAttachmentsPanel();
        });

        callImageView.setOnClickListener(v -> onMakeCall());

        smilesButton.setOnClickListener(v -> {
            toggleSmilesPanel();
        });

        // The listener gets the slide-to-cancel view, the presenter and the field's current
        // horizontal offset as its starting point; it is registered for both touch and long click
        // so it can follow the whole press.
        VoiceRecordTouchListener recordTouchListener = new VoiceRecordTouchListener(this, slideToCancelContainer, presenter,
                messageEditText.getTranslationX());
        recordView.setOnTouchListener(recordTouchListener);
        recordView.setOnLongClickListener(recordTouchListener);
    }

    /**
     * With the footer open: if no smiles fragment is found, the attachments panel is showing and
     * is swapped for smiles in place; if it is found, it is removed and the footer hidden. With
     * the footer closed, smiles are put in and the keyboard hidden; the footer then appears now or
     * after the keyboard goes, but only when some view had focus.
     */
    private void toggleSmilesPanel() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (footerContainer.getVisibility() == View.VISIBLE) {
            Fragment smiles = getSupportFragmentManager().findFragmentByTag("smiles_stickers");
            if (smiles == null) {
                ft.replace(R.id.footer_fragment_container, new SmilesStickersFragment(), "smiles_stickers");
            } else {
                ft.remove(smiles);
                footerContainer.setVisibility(View.GONE);
            }
        } else {
            ft.replace(R.id.footer_fragment_container, new SmilesStickersFragment(), "smiles_stickers");
            View view = this.getCurrentFocus();
            if (view != null) {
                AppUtils.hideKeyboard(this, view.getApplicationWindowToken());
                if (keyboardShown) {
                    // shown once the keyboard has been hidden
                    pendingFooterShow = true;
                } else {
                    footerContainer.setVisibility(View.VISIBLE);
                }
            }
        }
        // commitNow applies the transaction before returning, so the fragment is in place by the
        // time the container becomes visible.
        ft.commitNow();
    }

    /**
     * Closes the footer if open; otherwise, only when a view has focus and the footer is fully
     * GONE, rotates the attachments button 45 degrees, puts in the attachments pager and shows it
     * now or once the keyboard is gone.
     */
    private void toggleAttachmentsPanel() {
        if (footerContainer.getVisibility() == View.VISIBLE) {
            hideFooterPanel();
        } else {
            View view = ChatActivity.this.getCurrentFocus();
            if (view != null) {
                AppUtils.hideKeyboard(ChatActivity.this, view.getApplicationWindowToken());
                if (footerContainer.getVisibility() == View.GONE) {
                    attachmentsButton.animate().rotation(45);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.footer_fragment_container, new MorePagerFragment_(), "more_attachments")
                            .commitNow();
                    if (keyboardShown) {
                        // shown once the keyboard has been hidden
                        pendingFooterShow = true;
                    } else {
                        footerContainer.setVisibility(View.VISIBLE);
                    }
                }

            }
        }
    }

    /**
     * Switches the write bar into recording mode: the record bar replaces the main bar, the call
     * button hides, and the speech circle scales in while the recording dot blinks.
     */
    @Override
    public void scrollToBottom() {
        writeBarRecord.setVisibility(View.VISIBLE);
        writeBarMain.setVisibility(View.GONE);
        callImageView.setVisibility(View.GONE);
        speechCircle.startAnimation(VisibilityAnimator.createScaleInAnimation());
        recordingCircle.startAnimation(VisibilityAnimator.createBlinkAnimation());
    }

    /**
     * Leaves recording mode and refocuses the text field. The call button returns only when its
     * alpha is non-zero; showChatRoom sets alpha 1 when it reveals the button.
     */
    @Override
    public void showEmptyState() {
        writeBarRecord.setVisibility(View.GONE);
        writeBarMain.setVisibility(View.VISIBLE);
        if (callImageView.getAlpha() != 0) callImageView.setVisibility(View.VISIBLE);
        speechCircle.clearAnimation();
        recordingCircle.clearAnimation();
        messageEditText.requestFocus();
    }

    private void showComingSoonDialog() {
        LoginConfirmDialog loginConfirmDialog = new LoginConfirmDialog(this, R.string.cancel,
                getString(R.string.coming_soon));

        // The dialog's only button just closes it.
        loginConfirmDialog.setConfirmListener(view -> loginConfirmDialog.dismiss());
        loginConfirmDialog.show();
    }

    /**
     * Does nothing when the footer is already GONE; otherwise hides it and turns the attachments
     * button back from 45 to 0 degrees.
     */
    private void hideFooterPanel() {
        if (footerContainer != null && footerContainer.getVisibility() != View.GONE) {
            footerContainer.setVisibility(View.GONE);
            attachmentsButton.animate().rotation(0);
        }
    }

    @Override
    public void setProgressVisible(boolean b) {
        // Shows or hides the send button; together with setSendEnabled the presenter swaps between
        // send and record buttons.
        sendView.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setSendEnabled(boolean b) {
        recordView.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the list. Reverse layout with stack-from-end puts position 0 at the bottom, so
     * scrollToPosition(0) elsewhere means jumping to the newest edge. All item animations are set
     * to zero and change animations are off, so frequent in-place updates such as playback
     * progress and state changes redraw without fades.
     */
    @Override
    public void showPopupItem(ScaleGestureHandler.ZoomListener listener, int chatTextSize) {
        adapter = new ChatAdapter(ChatActivity.this);
        layoutManager = new LinearLayoutManager(ChatActivity.this);
        layoutManager.setStackFromEnd(true);
        layoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.getItemAnimator().setAddDuration(0);
        recyclerView.getItemAnimator().setChangeDuration(0);
        recyclerView.getItemAnimator().setMoveDuration(0);
        recyclerView.getItemAnimator().setRemoveDuration(0);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            // A negative dy moves toward older items. top then counts items beyond the last
            // visible one: 100 items with last visible 90 gives 10, below 15, so the presenter
            // loads more starting from the adapter's last message time. Otherwise the
            // jump-to-bottom button shows unless item 0 is visible or there are at most 3 items.
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int top;
                boolean back = false;
                // scrolling towards older messages
                if (dy < 0) {
                    top = adapter.getItemCount() - layoutManager.findLastVisibleItemPosition();
                    back = top < 15;
                    hideJumpToBottom();
                } else {
                    top = layoutManager.findFirstVisibleItemPosition();
                    if (top == 0 || adapter.getItemCount() <= 3) {
                        hideJumpToBottom();
                    } else {
                        showJumpToBottom();
                    }
                }
                if (back) {
                    presenter.loadMoreMessages(adapter.getLastMessageTime());
                }
            }
        });
        touchHandler = new ScaleGestureHandler(this, listener, chatTextSize);
        // Any touch on the list closes the keyboard and footer first; whether the event is
        // consumed is left to the pinch handler, which reads the text size listener and starting
        // size given above.
        recyclerView.setOnTouchListener((v, event) -> {
            AppUtils.hideKeyboard(this, v.getWindowToken());
            hideFooterPanel();
            return touchHandler.handleTouch(event);
        });
        adapter.setAudioListener(new AudioMessageViewHolder.AudioActionListener() {

            // A paused row that already owns the player resumes from its stored track position; a
            // different row stops and releases the current player and starts a fresh one; with no
            // current audio a player is simply created. Clicking a playing row pauses it.
            @Override
            public void onClick(FileMessage msg, final int position) {
                if (!msg.isPlaying()) {
                    if (currentFileMessage != null) {
                        if (playingPosition != position) {
                            stopPlayback();
                            releasePlayer();
                            mediaPlayer = startAudioPlayback(msg, position);
                        } else {
                            // continue playback
                            setPlaybackPosition(msg.getCurrentTrackPosition());
                        }
                    } else {
                        mediaPlayer = startAudioPlayback(msg, position);
                    }
                } else {
                    // pause current playback
                    pausePlayback();
                }
            }

            @Override
            public void onSeek(int seekTo, int trackPosition) {
                // Seeks are applied only when the seek comes from the row that owns the player;
                // other rows' seek bars leave playback untouched.
                if (mediaPlayer != null && playingPosition == trackPosition) {
                    mediaPlayer.seekTo(seekTo);
                }
            }
        });
        adapter.setTranslationListener((TranslatedAudioViewHolder.TranslationListener) translatedMsg -> presenter.sendVoiceMessage(translatedMsg));
        adapter.setBindListener(presenter);
        // Plain click goes to presenter.onMessageClick and long click to presenter.prepareContact.
        adapter.setActionListener(new MessageViewHolder.MessageActionListener() {
            @Override
            public void onMessageClick(AbstractMessage message) {
                presenter.onMessageClick(message);
            }

            @Override
            public void onMessageLongClick(AbstractMessage message) {
                presenter.prepareContact(message);
            }
        });
        // Selection clicks are ignored while a pinch is in progress. A plain click selects only in
        // multi mode, while a long click selects in any mode and so is what enters multi mode.
        adapter.setMessageListener(new MessageListener() {
            @Override
            public void onClick(AbstractMessage msg, int pos) {
                if (multiMode && !touchHandler.isScaling()) {
                    onMessageSelected(pos, msg);
                }
            }

            @Override
            public void onLongClick(AbstractMessage msg, int pos) {
                if (!touchHandler.isScaling()) {
                    onMessageSelected(pos, msg);
                }

            }
        });
        // The callback is a Kotlin function type, so the lambda has to return Unit.INSTANCE.
        adapter.setContactCallback(user -> {
            showUserProfile(user);
            return Unit.INSTANCE;
        });
    }


    /**
     * Cancels a running slide-in first; its cancel listener clears showAnimator. A slide-out
     * starts only when none is running and the container is not already translated by its own
     * height, and the listener clears hideAnimator on end or cancel so a later call can run again.
     */
    private void hideJumpToBottom() {
        if (showAnimator != null) {
            showAnimator.cancel();
        }
        if (hideAnimator == null) {
            float translation = jumpToBottomContainer.getTranslationY();
            if (translation != jumpToBottomContainer.getHeight()) {
                hideAnimator = jumpToBottomContainer.animate().translationY(jumpToBottomContainer.getHeight());
                hideAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                hideAnimator.start();
                hideAnimator.setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        hideAnimator = null;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        super.onAnimationCancel(animation);
                        hideAnimator = null;
                    }
                });

            }
        }


    }

    /**
     * Mirror of hideJumpToBottom: cancels a running slide-out, then slides the container back to
     * translation 0 unless it is already there or a slide-in is in progress.
     */
    private void showJumpToBottom() {
        if (hideAnimator != null) {
            hideAnimator.cancel();
        }
        if (showAnimator == null) {
            float translation = jumpToBottomContainer.getTranslationY();
            if (translation != 0) {
                showAnimator = jumpToBottomContainer.animate().translationY(0f);
                showAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                showAnimator.start();
                showAnimator.setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        showAnimator = null;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        super.onAnimationCancel(animation);
                        showAnimator = null;
                    }
                });

            }
        }
    }

    /**
     * showChatRoom passes peer, peerImage, sub, status and time here; by position they reach
     * setPeerId (first), setTargetLanguage (second), setSelfId (third) and updateTranslationNeeded
     * (last two). Nothing happens before the adapter exists.
     */
    private void updateAdapterFilters(String account, String peer, String country, String languages, String translate) {
        if (adapter != null) {
            adapter.setTargetLanguage(peer);
            adapter.setPeerId(account);
            adapter.setSelfId(country);
            adapter.updateTranslationNeeded(languages, translate);
        }
    }


    @Override
    public void setPosition(int unread) {
        if (!isFirstItemVisible()) {

            unreadCountView.setText(String.format(Locale.getDefault(), "%d", unread));

            if (unreadCountView.getVisibility() != View.VISIBLE)
                unreadCountView.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void replaceMessage(String text, AbstractMessage abstractMessage) {
        // The dialog's callback flips whether that message shows its original or its translated
        // text.
        new MessageActionsDialog(this, text, abstractMessage, message -> {
                    adapter.toggleOriginalShown(message);
                }
        ).show();
    }

    /**
     * Hides the unread-count badge; nothing else changes.
     */
    @Override
    public void hideAds() {
        if (unreadCountView.getVisibility() != View.GONE)
            unreadCountView.setVisibility(View.GONE);
    }

    private void setCurrentAudio(FileMessage audio, int position) {
        this.currentFileMessage = audio;
        this.playingPosition = position;
    }

    /**
     * Toggles the message, enters multi mode on the first selection, then either redraws the row
     * and counter or leaves multi mode once the last selection is removed.
     */
    private void onMessageSelected(int position, AbstractMessage msg) {
        adapter.toggleSelection(msg);
        if (adapter.getSelectedCount() > 0 && !multiMode) enterMultiMode();
        if (multiMode) {
            if (adapter.getSelectedCount() > 0) {
                adapter.refreshItem(position);
                multiModeCounter.setText(String.valueOf(adapter.getSelectedCount()));
            } else {
                exitMultiMode();
            }
        }
    }

    /**
     * Swaps the normal toolbar for the multi-select bar, hides the message box so nothing can be
     * typed while selecting, and puts the adapter into selection mode.
     */
    private void enterMultiMode() {
        multiMode = true;
        multiselectBar.setVisibility(View.VISIBLE);
        normalModeBar.setVisibility(View.GONE);
        actionModeContainer.setVisibility(View.VISIBLE);
        multiModeTitle.setText(R.string.multimode_toolbar_title);
        multiModeCounter.setText(String.valueOf(adapter.getSelectedCount()));
        messageBoxBar.setVisibility(View.GONE);
        adapter.setSelectionMode(true);
    }

    /**
     * Restores the normal toolbar and message box, turns off selection mode and asks the presenter
     * to refresh the peer.
     */
    private void exitMultiMode() {
        multiMode = false;
        multiselectBar.setVisibility(View.GONE);
        actionModeContainer.setVisibility(View.GONE);
        normalModeBar.setVisibility(View.VISIBLE);
        messageBoxBar.setVisibility(View.VISIBLE);
        adapter.setSelectionMode(false);
        presenter.refreshPeer();
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        // The custom back button leaves multi mode first instead of closing the screen.
        findViewById(R.id.btn_back).setOnClickListener(view -> {
            if (multiMode) exitMultiMode();
            else onBackPressed();
        });
        giftView.setOnClickListener(v -> onSendGift());
    }

    /**
     * Used when no flag or status is known: hides the flag icon, fills title and subtitle, and
     * makes the title open the contact.
     */
    @Override
    public void showChatTitle(String account, String peer) {
        if (titleView != null && subtitleContainer != null) {
            subtitleIconView.setVisibility(View.GONE);
            subtitleView.setText(peer);
            titleView.setText(account);
            titleView.setOnClickListener(view -> presenter.openContact());
        }
    }

    /**
     * Needs every toolbar view bound. An empty url hides the flag; otherwise Picasso loads it
     * through ImageTransformation into contactFlagView. The subtitle is the upper-cased
     * transliteration, and showStatus then appends the online or offline text to it.
     */
    @Override
    @SuppressLint("SetTextI18n")
    public void showTranslation(String title, String url, String translitTitle, String info) {
        if (titleView != null && subtitleContainer != null && subtitleView != null && statusView != null && contactFlagView != null) {
            subtitleContainer.setVisibility(View.VISIBLE);
            titleView.setText(title);
            titleView.setOnClickListener(view -> presenter.openContact());
            giftView.setVisibility(View.VISIBLE);
            if (url.isEmpty()) {
                subtitleIconView.setVisibility(View.GONE);
            } else {
                Picasso.get()
                        .load(url)
                        .transform(new ImageTransformation())
                        .into(contactFlagView);
                subtitleIconView.setVisibility(View.VISIBLE);
            }
            subtitleView.setText(translitTitle.toUpperCase());
            showStatus(info);
        }
    }

    /**
     * autoreply shows its own icon and leaves the subtitle text as it is. online shows the
     * presence icon and offline hides it as INVISIBLE, keeping its space. Before appending, any
     * earlier status suffix is stripped so repeats don't pile up: "TITLE, online" becomes "TITLE",
     * then "TITLE, offline".
     */
    @Override
    public void showStatus(String status) {
        String onlineString = getString(R.string.online);
        String offlineString = getString(R.string.offline);
        String statusString = null;
        if (status.equalsIgnoreCase("autoreply")) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setImageResource(R.drawable.ic_autoreply_status);
        } else if (status.equalsIgnoreCase("online")) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setImageResource(android.R.drawable.presence_online);
            statusString = onlineString;
        } else {
            statusView.setVisibility(View.INVISIBLE);
            statusString = offlineString;
        }
        if (statusString != null) {
            String oldStatus = subtitleView.getText().toString().replace(", " + onlineString, "").replace(", " + offlineString, "");
            subtitleView.setText(oldStatus + ", " + statusString);
        }
    }

    @Override
    public void showUserProfile(User peer) {
        ChatDetailsActivity.launcher.start(this, peer.getUserId());
    }

    @Override
    public void showImage(String bareAddress) {
        GroupDetailsActivity.start(this, bareAddress);
    }

    /**
     * Back first closes the keyboard if it was open, then the footer panel; only after that does
     * it leave, going to the main screen for notification or shortcut launches.
     */
    @Override
    public void onBackPressed() {
        if (AppUtils.hideKeyboardFromView(messageEditText)) return;
        if (footerContainer != null && footerContainer.getVisibility() == View.VISIBLE) {
            hideFooterPanel();
        } else {
            if (isOpenedFromNotification()) openMainActivity();
            else super.onBackPressed();
        }
    }

    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK empties the current task before MainActivity starts, so this
        // chat does not remain under it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * True for the shortcut flag set by createShortcutIntent or a FROM_NOTIFICATION_KEY extra; an
     * intent without either is a normal launch.
     */
    private boolean isOpenedFromNotification() {
        Intent intent = getIntent();
        return intent != null &&
                (intent.getBooleanExtra("com.jalranex.droidtranslator://shortcut", false)
                        || intent.getBooleanExtra("FROM_NOTIFICATION_KEY", false));
    }

    /**
     * Input counts as enabled only when both audio recording and external storage writing are
     * granted.
     */
    @Override
    public boolean isInputEnabled() {
        int audioPermission = android.support.v4.content.ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO);
        int writePermission = android.support.v4.content.ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return audioPermission == PackageManager.PERMISSION_GRANTED
                && writePermission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for storage and audio together under code 13; the results come back in that order and
     * are checked in onRequestPermissionsResult.
     */
    @Override
    public void showKeyboard() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 13);
    }

    /**
     * Before Android M permissions are granted at install, so the camera opens directly. From M
     * on, both camera and storage must be granted; otherwise the request goes out under code 1235,
     * after a rationale dialog when the system says one should be shown, and a grant opens the
     * camera from onRequestPermissionsResult.
     */
    public void checkCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED
                    && android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.need_permission_camera_title);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setMessage(R.string.need_permission_camera_message);
                builder.setOnDismissListener(dialog -> requestPermissions(
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1235
                ));
                builder.show();
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1235
                );
            }
        } else {
            openCamera();
        }
    }

    /**
     * Asks for read and write storage under code 11 whenever either is missing on Android M and
     * later; a rationale dialog comes first when the system asks for one, and the request fires on
     * its dismissal.
     */
    private void checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
                    (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.need_permission_storage_title);
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setMessage(R.string.need_permission_storage_message);
                    builder.setOnDismissListener(dialog -> requestPermissions(
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            11
                    ));
                    builder.show();
                } else {
                    ActivityCompat.requestPermissions(
                            this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            11
                    );
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // storage
            case 11: {
                // Only the first result, read storage, is checked for the warning. Either way the
                // list is redrawn 100 ms later so rows that depend on file access update after the
                // dialog closes.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.no_permission_storage, Toast.LENGTH_LONG).show();
                }
                new Handler().postDelayed(() -> adapter.refreshAll(), 100);
                break;
            }
            // camera
            case 12: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                } else {
                    Toast.makeText(this, R.string.no_permission_camera, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // storage and audio recording
            case 13: {
                // Both results are read once any arrived, relying on the code 13 request always
                // carrying two permissions.
                if (grantResults.length > 0) {
                    boolean granted1 = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean granted2 = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    if (!granted1 || !granted2) {
                        Toast.makeText(this, R.string.permissions_warning, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
            // camera and storage
            case 1235: {
                // The camera opens only when both camera and storage were granted; a grant of just
                // one shows the combined warning.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                    openCamera();
                } else {
                    Toast.makeText(this, R.string.no_permission_camera_or_storage, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // writing contacts
            case 19: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (presenter != null) {
                        // Completes the contact save stored before the WRITE_CONTACTS prompt, if
                        // one is still pending.
                        if (pendingContactMessage != null) {
                            presenter.saveContact(pendingContactMessage);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.no_permission_add_contacts, Toast.LENGTH_LONG).show();
                }
                break;
            }

            // phone calls
            case 20: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (presenter != null) {
                        // Completes the action for the item stored before the CALL_PHONE prompt.
                        if (pendingContactItem != null) {
                            presenter.addPeerContact(pendingContactItem.getData());
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.no_permission_call, Toast.LENGTH_LONG).show();
                }
                break;
            }

            // microphone for calls
            case 7715: {
                // A microphone grant starts the call requested from onMakeCall; a refusal is
                // silent.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (presenter != null) {
                        presenter.startCall();
                    }
                }
                break;
            }
        }
    }


    @Override
    protected void onDestroy() {
        // Marks this screen as not visible in preferences before the presenter is torn down.
        AppPreferences.setVisible(this, false, "ChatActivity", null);
        if (presenter != null) presenter.destroy();
        // Clearing all callbacks on the shared handler stops the playback progress loop started in
        // onPrepared before the player is released.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Takes a View so it can be bound as an android:onClick handler; it closes the screen without
     * the checks in onBackPressed.
     */
    public void goBack(View view) {
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Puts back the music volume saved when it was lowered, then clears the saved state.
        if (volumeLowered) {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am != null) {
                am.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
            }
            savedVolume = 0;
            volumeLowered = false;
        }
        // The draft is saved on every stop, so typed text survives leaving the screen.
        presenter.saveDraft();
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.e("Chat", "resume view");
        presenter.resumeChat();
        // Tells the presenter which contact is in the active call, if any, so the call banner can
        // be updated on return.
        presenter.onCallStateChanged(CallsManager_.getInstance_(this).getCurrentContactLogin());
        // Message notifications are cancelled while the chat is in front.
        NotificationHelper_.getInstance(this).cancelMessageNotification();
        startDrotrService();
    }


    @Override
    public void hideAdsOrShowAds() {
        // Only wires the back-to-call banner to presenter.openGroupInfo; its visibility is set by
        // setFavorite.
        backToCallView.setOnClickListener(view -> presenter.openGroupInfo());
    }

    @Override
    public void setFavorite(boolean isEnabled) {
        backToCallView.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Reopens the call screen for userId with the call's current state taken from CallsManager:
     * direction, room, camera, type, speaker, microphone, whether synthesis is off, and whether
     * either side holds the call.
     */
    @Override
    public void showUserInfo(String userId, User user) {
        final CallsManager instance = CallsManager_.getInstance_(this);
        Intent intent = CallActivity.createIntent(
                this,
                userId,
                user,
                false,
                instance.getCurrentCallDirection(),
                instance.getCurrentCallRoom(),
                instance.isCameraWasEnabled(),
                instance.getCurrentCallType(),
                instance.isSpeakerEnabled(),
                instance.isSpeakerDisabled(),
                instance.isMicEnabled(),
                !instance.isSynthesizerActive(),
                CallsManager.hold || CallsManager.holdByPeer
        );
        startActivity(intent);
    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.e("Chat", "pause view");
        // Tells the presenter the chat is paused and turns off date display in the list.
        presenter.pauseChat();
        if (adapter != null) adapter.setShowDates(false);
        if (messageEditText != null) {
            // When a footer panel is open the field drops focus, so returning to the screen shows
            // the panel rather than the keyboard.
            if (footerContainer != null && footerContainer.getVisibility() == View.VISIBLE) {
                messageEditText.clearFocus();
            }
        }
        // Audio stops here, so playback does not continue behind another screen.
        pausePlayback();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1001 is a picked file: its URI is turned into a path by FileUtils and sent. Code 17
        // carries a location with coordinates defaulting to 0 and an address. Code 18 carries a
        // shared contact's name, login, phones and emails. Any other code, or a non-OK result, is
        // ignored.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                AnalyticsTracker.getInstance().sendEvent("chat", "SendFile", "SendFile");
                Uri uri = data.getData();
                String path = resolvePath(this, uri);
                presenter.sendFile(path);
            }
        } else if (requestCode == 17) {
            if (resultCode == RESULT_OK) {
                double latitude = data.getDoubleExtra("LATITUDE", 0);
                double longitude = data.getDoubleExtra("LONGITUDE", 0);
                String address = data.getStringExtra("ADDRESS");
                String description = data.getStringExtra("LOCATION_DESCRIPTION");
                LatLng location = new LatLng(latitude, longitude);
                presenter.sendLocation(location.latitude, location.longitude, address);
            }
        } else if (requestCode == 18) {
            if (resultCode == RESULT_OK) {
                String name = data.getStringExtra(SendContactActivity.EXTRA_NAME);
                String droTRLogin = data.getStringExtra(SendContactActivity.EXTRA_DROTR_LOGIN);
                ArrayList phones = data.getParcelableArrayListExtra(SendContactActivity.EXTRA_PHONES);
                ArrayList emails = data.getParcelableArrayListExtra(SendContactActivity.EXTRA_EMAILS);
                presenter.shareSelected(name, droTRLogin, phones, emails);
            }
        }
    }

    private String resolvePath(Context pContext, Uri uri) {
        return FileUtils.getPath(pContext, uri);

    }

    /**
     * Starts a call, not dictation: with microphone permission it asks the presenter to start the
     * call, otherwise it requests code 7715 and the call starts from onRequestPermissionsResult
     * after a grant.
     */
    private void startVoiceInput() {
        if (PermissionChecker.hasPermission(Manifest.permission.RECORD_AUDIO)) {
            presenter.startCall();
        } else {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 7715);
        }
    }


    @Override
    public void showContactInfo(String targetAddress, User user) {
        // Opens the call screen as an outgoing call of type voice-webrtc to targetAddress.
        Intent intent = CallActivity.createOutgoingIntent(this, targetAddress, user, "voice-webrtc");
        startActivity(intent);
    }

    @Override
    public void hideKeyboard() {
        // Only redraws every row of the list.
        adapter.refreshAll();
    }

    /**
     * The view follows the new message only when asked to or when the bottom is already on screen,
     * so someone reading older messages is not pulled down.
     */
    @Override
    public void insertMessage(final AbstractMessage message, boolean scrollToBottom) {
        adapter.addMessage(message);
        if (scrollToBottom || isFirstItemVisible())
            recyclerView.scrollToPosition(0);
    }

    @Override
    public void showLoadingMore() {
        overlayView.setVisibility(View.GONE);
        writeBarMain.setVisibility(View.GONE);
        jumpToBottomContainer.setVisibility(View.GONE);
        // Adds a full-size layer to the card; added last, it sits above the card's other children
        // and gets touches first. Scroll, move, down and up events are forwarded to the list and
        // consumed, so the list still scrolls but its rows get no direct touches; other actions
        // pass through.
        CardView cardView = (CardView) findViewById(R.id.cv_main_card_view);
        FrameLayout layout = new FrameLayout(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(lp);
        layout.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {

                case MotionEvent.ACTION_SCROLL:
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    recyclerView.onTouchEvent(event);
                    return true;
            }

            return false;
        });
        cardView.addView(layout);

    }

    /**
     * With the reversed layout position 0 is the bottom row, so this is true when the newest end
     * of the list is on screen.
     */
    private boolean isFirstItemVisible() {
        return layoutManager.findFirstVisibleItemPosition() == 0;
    }

    /**
     * Removes the row, then updates the selection counter or leaves multi mode when nothing
     * selected remains.
     */
    @Override
    public void removeMessage(AbstractMessage message) {
        adapter.removeMessage(message);
        if (multiMode) {
            if (adapter.getSelectedCount() > 0) {
                multiModeCounter.setText(String.valueOf(adapter.getSelectedCount()));
            } else {
                exitMultiMode();
            }
        }
    }

    @SuppressLint("StringFormatInvalid")
    @Override
    public void removeMessageAt(int count) {
        // The count is formatted into the deleted-messages string.
        Toast.makeText(this, getString(R.string.messages_deleted_title, count), Toast.LENGTH_SHORT).show();
    }

    /**
     * The language goes to the speech synthesizer only while a call is active.
     */
    @Override
    public void showLanguageCode(String message) {
        if (CallsManager.isCallActive) {
            startService(SpeechSynthesizerService.createLanguageIntent(this, message));
        }
    }

    @Override
    public void showChatRoom(final Map<String, User> users, String peer, String peerImage, String sub, String status, String time, int total, boolean remove, String account) {
        Log.e(TAG, "onCreate  account loaded");
        updateAdapterFilters(peer, peerImage, sub, status, time);
        adapter.setUsers(users);

        // Jumping hides the button, tells the presenter the messages were seen, and scrolls to
        // position 0, the bottom.
        jumpToBottomContainer.setOnClickListener(view -> {
            hideJumpToBottom();
            presenter.markMessagesDisplayed();
            recyclerView.scrollToPosition(0);
        });
        presenter.loadLanguage();
        setupLayoutListener();
        Handler handler = new Handler();
        setupFooterButtons();
        setupMultiChooseListeners();
        setupSendButton();
        setupTextInput();
        if (!remove) {
            callImageView.setVisibility(View.VISIBLE);
            callImageView.setAlpha(1f);
        }
        if (!account.isEmpty())
            handler.post(() -> setInputText(account));
    }

    @Override
    public void showUsers(final Map<String, User> users) {
        // Nothing happens before the adapter exists; otherwise the user map is replaced and every
        // row redrawn.
        if (adapter != null) {
            adapter.setUsers(users);
            adapter.refreshAll();
        }
    }

    /**
     * Every id comes from offline_conversation, set just before this runs.
     */
    private void bindViews() {
        subtitleContainer = findViewById(R.id.toolbar_subtitle_container);
        subtitleIconView = findViewById(R.id.toolbar_subtitle_icon);
        conversationLayout = findViewById(R.id.conversation_layout);
        jumpToBottomContainer = findViewById(R.id.jump_to_bottom_container);
        unreadCountView = (TextView) findViewById(R.id.unread_messages_count);
        typingView = (FrameLayout) findViewById(R.id.typing_view);
        typingText = (TextView) findViewById(R.id.typing_original_mess);
        backToCallView = findViewById(R.id.btn_back_to_call);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        giftView = (ImageView) findViewById(R.id.gift);
        multiModeCounter = (TextView) findViewById(R.id.toolbar_multi_mode_counter);
        multiModeTitle = (TextView) findViewById(R.id.toolbar_multi_mode_title);
        multiselectBar = (RelativeLayout) findViewById(R.id.toolbar_mode_multiselect);
        normalModeBar = findViewById(R.id.toolbar_mode_normal);
        actionModeContainer = findViewById(R.id.action_mode_container);
        titleView = (TextView) findViewById(R.id.toolbar_title);
        subtitleView = (TextView) findViewById(R.id.toolbar_subtitle);
        statusView = (ImageView) findViewById(R.id.toolbar_status_view);
        contactFlagView = (ImageView) findViewById(R.id.toolbar_contact_flag);
        sendView = findViewById(R.id.chat_send_view);
        messageEditText = (EditText) findViewById(R.id.tv_message_text_container);
        writeBarMain = findViewById(R.id.write_bar_main);
        messageBoxBar = findViewById(R.id.message_box_bar);
        recordView = findViewById(R.id.chat_record_view);
        callImageView = findViewById(R.id.chat_call_image_view);
        smilesButton = findViewById(R.id.write_bar_smiles);
        recyclerView = (RecyclerView) findViewById(R.id.chat_recycler_view);
        deleteIcon = (ImageView) findViewById(R.id.multi_choose_delete_icon);
        forwardIcon = (ImageView) findViewById(R.id.multi_choose_forward_icon);
        writeBarRecord = findViewById(R.id.write_bar_record);
        recordingCircle = (ImageView) findViewById(R.id.iv_recording_circle);
        speechCircle = findViewById(R.id.iv_speech_circle);
        slideToCancelContainer = findViewById(R.id.ll_slide_to_cancel_container);
        attachmentsButton = findViewById(R.id.btn_attachments);
        footerContainer = findViewById(R.id.footer_fragment_container);
        progressContainer = (FrameLayout) findViewById(R.id.progress_container);
    }

    /**
     * The detector checks each global layout pass of the conversation layout and reports through
     * onKeyboardShown and onKeyboardHidden.
     */
    private void setupLayoutListener() {
        conversationLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new KeyboardVisibilityDetector(conversationLayout, this));
    }

    @Override
    public void onTakePhoto() {
        checkCameraPermission();
    }

    @Override
    public void onSendGift() {
        showComingSoonDialog();
    }

    /**
     * A call needs a network connection, and only one call at a time is allowed through the shared
     * CallsManager flag.
     */
    @Override
    public void onMakeCall() {
        if (NetworkUtils.isNetworkAvailable()) {
            if (CallsManager.isCallActive) {
                Toast.makeText(this, R.string.call_already_exist, Toast.LENGTH_SHORT).show();
            } else {
                startVoiceInput();
            }
        } else {
            Toast.makeText(this, R.string.error_no_connection_message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPickPhotoVideo() {
        // Opening chat files needs read storage; without it only a warning shows and no request is
        // made here.
        if (PermissionChecker.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            presenter.openChatFiles();
        } else {
            Toast.makeText(this, R.string.no_permission_storage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void showGroupChat(String account) {
        startActivity(MyGalleryActivity.createContactIntent(this, account));
    }


    /**
     * The emoji picker holds no state this screen shows, so an update needs nothing here.
     */
    @Override
    public void onPickerUpdated() {
    }

    /**
     * A DEL key-down goes through the EditText's normal key handling, so it deletes like a
     * hardware backspace at the cursor.
     */
    @Override
    public void onBackspaceClicked() {
        messageEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }

    @Override
    public void onEmojiSelected(String smile) {
        AnalyticsTracker.getInstance().sendEvent("chat", "chooseSmile", "SmileLibraryFragment");

        // A space is added first unless the text is empty or ends in a space or newline: "hi"
        // becomes "hi " plus the emoji. The emoji always goes at the end of the text, not at the
        // cursor.
        Editable mText = messageEditText.getText();
        if (mText.length() > 0) {
            char lastChar = mText.charAt(mText.length() - 1);
            if (lastChar != ' ' && lastChar != '\n') {
                messageEditText.append(" ");
            }
        }
        messageEditText.append(smile);
    }

    /**
     * Starts the player and marks the row playing, then runs a task that reposts itself every 1000
     * ms on the shared handler, pushing the current position to the row while the player plays.
     * The loop keeps posting until onDestroy clears the handler.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        player.start();
        setPlaying(true);
        ChatActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    if (currentFileMessage != null && adapter != null) {
                        updatePlaybackPosition(mediaPlayer.getCurrentPosition());
                    }
                }
                handler.postDelayed(this, 1000);
            }
        });

    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // On completion the row is reset to position 0, not playing, and redrawn; the player is
        // kept so the row can start again.
        setTrackState(0, false);
    }

    /**
     * MediaPlayer.create returns a player that is already prepared, or null when it fails, so the
     * prepared listener would not fire for it; onPrepared is called directly instead. Playback
     * resumes from the message's stored position. The message and position are recorded even when
     * creation fails.
     */
    private MediaPlayer startAudioPlayback(FileMessage mediaMessage, int positionToPlay) {
        setCurrentAudio(mediaMessage, positionToPlay);
        MediaPlayer player = MediaPlayer.create(ChatActivity.this, Uri.parse(mediaMessage.getFilePath()));
        if (player != null) {
            player.setOnPreparedListener(ChatActivity.this);
            player.setOnCompletionListener(ChatActivity.this);
            player.seekTo(mediaMessage.getCurrentTrackPosition());
            onPrepared(player);
        }
        return player;
    }

    /**
     * stop then release frees the native player; clearing the field marks that no audio is loaded.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Leaves the player in the stopped state, in which it cannot restart without preparing again;
     * in this class it is followed by releasePlayer.
     */
    private void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            setPlaying(false);
        }
    }

    /**
     * Resumes a paused player from the given position and marks the row playing.
     */
    private void setPlaybackPosition(int position) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(position);
            mediaPlayer.start();
            setPlaying(true);
        }
    }

    private void pausePlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            setPlaying(false);
        }
    }

    /**
     * setPlaying updates only the playing flag on the row, while setTrackState also resets the
     * position and redraws the whole row.
     */
    private void setPlaying(boolean isPlaying) {
        if (currentFileMessage != null) {
            currentFileMessage.setPlaying(isPlaying);
            adapter.setPlayingAt(playingPosition, isPlaying);
        }
    }

    private void updatePlaybackPosition(Integer currentTrackPosition) {
        if (currentFileMessage != null) {
            currentFileMessage.setCurrentTrackPosition(currentTrackPosition);
            adapter.setPlaybackPositionAt(playingPosition, currentTrackPosition);
        }
    }

    private void setTrackState(int trackPosition, boolean isPlaying) {
        if (currentFileMessage != null) {
            currentFileMessage.setPlaying(isPlaying);
            currentFileMessage.setCurrentTrackPosition(trackPosition);
            adapter.refreshItem(playingPosition);
        }
    }

    /**
     * Reports -1 once no player exists, even if playingPosition still holds a row.
     */
    public int getPlayingPosition() {
        if (mediaPlayer != null) return playingPosition;
        return -1;
    }

    public void setPlayingPosition(int position) {
        this.playingPosition = position;
    }

    public FileMessage getCurrentFile() {
        return currentFileMessage;
    }

    /**
     * With fewer than 4 received messages the list goes to item 0. Otherwise the unread badge is
     * shown and the target is received - 3. For example, 10 received gives scrollToPosition(7).
     */
    @Override
    public void showMessages(List<AbstractMessage> messages, int received) {
        adapter.setMessages(messages);
        if (received < 4) recyclerView.scrollToPosition(0);
        else {
            unreadCountView.setText(String.format(Locale.getDefault(), "%d", received));
            if (unreadCountView.getVisibility() != View.VISIBLE)
                unreadCountView.setVisibility(View.VISIBLE);
            recyclerView.scrollToPosition(received - 3);
        }

    }

    @Override
    public void hideLoadingMore() {
        // Posting waits until the list's pending layout pass before every row is redrawn.
        recyclerView.post(() -> adapter.refreshAll());
    }

    @Override
    public void setRefreshing(boolean flag) {
        if (progressContainer != null) {
            // The progress overlay is shown or hidden when it is bound; otherwise the call is
            // ignored.
            progressContainer.setVisibility(flag ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hides the gift button, the whole write bar and the subtitle, so the chat can be read but not
     * written to.
     */
    @Override
    public void closeChat() {
        if (giftView != null) giftView.setVisibility(View.GONE);
        if (writeBarMain != null) writeBarMain.setVisibility(View.GONE);
        if (subtitleContainer != null) subtitleContainer.setVisibility(View.GONE);
    }

    @Override
    public void setMuted(boolean flag) {
        // Shows or hides the forward icon in the multi-select bar.
        if (forwardIcon != null) forwardIcon.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showErrorText(String groupId) {
        // Hands groupId to YouGiverLinks.openLink with this activity as context.
        YouGiverLinks.openLink(groupId, this);
    }


    @Override
    public String getInputText() {
        // Trimmed, so "  hi  " becomes "hi" and whitespace-only input becomes empty.
        return messageEditText.getText().toString().trim();
    }

    @Override
    public void openIntent(Intent intent) {
        // Started for a result under code 21.
        startActivityForResult(intent, 21);
    }

    public void setInputText(String draftText) {
        if (messageEditText != null) {
            messageEditText.setText(draftText);
        }
    }

    /**
     * Each choice is stored in a pending field before any permission prompt, so
     * onRequestPermissionsResult can finish the action after a grant under code 19 or 20.
     */
    @Override
    public void showPopupItem(SendContactMessage contactMessage, List<AddContactItem> items) {
        AddContactDialog dialog = new AddContactDialog(this, items, contactMessage,
                new AddContactDialog.AddContactListener() {
                    @Override
                    public void onMessageSelected(SendContactMessage message) {
                        pendingContactMessage = message;
                        sendContactWithPermission(contactMessage);
                    }

                    @Override
                    public void onContactSelected(AddContactItem item) {
                        pendingContactItem = item;
                        handleContactItem(item);
                    }
                });
        dialog.show();
    }

    /**
     * Saving a contact needs WRITE_CONTACTS on Android M and later; when missing, code 19 is
     * requested and the save continues from onRequestPermissionsResult using
     * pendingContactMessage.
     */
    private void sendContactWithPermission(SendContactMessage message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_CONTACTS},
                        19);
            } else {
                // Permission has already been granted
                if (presenter != null) {
                    presenter.saveContact(message);
                }
            }
        } else {
            if (presenter != null) {
                presenter.saveContact(message);
            }
        }
    }

    /**
     * Phone items on a device with telephony need CALL_PHONE, requested under code 20, before
     * their data goes to addPeerContact. Any other item, including a phone item on a device
     * without telephony, is passed to markDisplayed only when it is neither the name row nor the
     * add button and has non-empty data.
     */
    private void handleContactItem(AddContactItem item) {
        if (item.isTel() && getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CALL_PHONE},
                            20);
                } else {
                    // Permission has already been granted
                    if (presenter != null && pendingContactItem != null) {
                        presenter.addPeerContact(pendingContactItem.getData());
                    }
                }
            } else {
                if (presenter != null && pendingContactItem != null) {
                    presenter.addPeerContact(pendingContactItem.getData());
                }
            }
        } else {
            if (!item.isName() && !item.isAddBtn() && presenter != null && pendingContactItem != null
                    && pendingContactItem.getData() != null && !pendingContactItem.getData().isEmpty()) {

                presenter.markDisplayed(pendingContactItem.getData());
            }
        }
    }

    private void updateFooterHeight(int h) {
        if (footerContainer != null) {
            footerContainer.getHeight();
        }
    }

    @Override
    public void onKeyboardShown(int keyboardHeight) {
        // The footer is hidden whenever the keyboard appears, so the two never share the bottom of
        // the screen.
        footerContainer.setVisibility(View.GONE);
        keyboardShown = true;
        updateFooterHeight(keyboardHeight);
    }

    @Override
    public void onKeyboardHidden() {
        keyboardShown = false;
        if (pendingFooterShow) {
            pendingFooterShow = false;
            footerContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pair results from the PairListener contract go straight to the presenter.
     */
    @Override
    public void onSuccess(int code, String message) {
        presenter.onSuccess(code, message);
    }

    @Override
    public void onError(int code, String message) {
        presenter.onError(code, message);
    }

    @Override
    public void onStickerClicked(StickerModel sticker) {

        // Stickers from the two named boxes get their own analytics event; every sticker then
        // reports a send event and goes to the presenter.
        if (sticker.getBoxName().equals("drotr_woman")) AnalyticsTracker.getInstance().sendEvent("chat", "ChooseWomanSticker", "StickersAndEmojiFragment");
        else if (sticker.getBoxName().equals("drotr_man")) AnalyticsTracker.getInstance().sendEvent("chat", "ChooseManSticker", "StickersAndEmojiFragment");

        AnalyticsTracker.getInstance().sendEvent("chat", "SendSticker", "StickersAndEmojiFragment");
        presenter.sendSticker(sticker);
    }

    @Override
    public void showDraft(String queryString) {
        // ACTION_CALL places the call at once instead of opening the dialer, and it needs
        // CALL_PHONE to be granted at runtime.
        Intent i = new Intent(Intent.ACTION_CALL);
        i.setData(Uri.parse("tel:" + queryString));
        startActivity(i);
    }

    @Override
    public void showWarning(String queryString) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
        emailIntent.setType("message/rfc822");
        emailIntent.setData(Uri.parse("mailto:" + queryString));
        // The mail intent is started only when some installed app can handle it; otherwise nothing
        // happens.
        if (getPackageManager().queryIntentActivities(emailIntent, 0).size() > 0) {
            startActivity(emailIntent);
        }
    }


    @Override
    public void clearMessages() {
        // Empties the list through the adapter.
        adapter.clearAll();
    }

    /**
     * Launches a normal chat: the extras are the ones createChatParams reads for title and
     * subtitle, and no contact parcel is added.
     */
    public static void start(Context context, final String account, final String peer) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("com.jalranex.droidtranslator.account.login", account);
        intent.putExtra("com.jalranex.droidtranslator.peer_id", peer);
        context.startActivity(intent);
    }

    public static Intent createIntent(Context context, final String account, final String peerName) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("com.jalranex.droidtranslator.account.login", account);
        intent.putExtra("com.jalranex.droidtranslator.peer_id", peerName);
        return intent;
    }

    /**
     * The shortcut flag makes isOpenedFromNotification true, so the chat starts the background
     * service in onCreate and back goes to MainActivity; NEW_TASK with CLEAR_TASK gives the chat a
     * fresh task.
     */
    public static Intent createShortcutIntent(Context context, String contactName, String localAccount) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("com.jalranex.droidtranslator://shortcut", true);
        intent.putExtra("com.jalranex.droidtranslator.account.login", localAccount);
        intent.putExtra("com.jalranex.droidtranslator.peer_id", contactName);
        return intent;
    }
}
