/*
 * Runs a two-person spoken conversation screen. In onStart it binds an audio switcher service and
 * a speech service, and in onStop it unbinds them, handing each binder to the ConversationControls
 * presenter. The presenter drives the screen back through the ConversationActivityView callbacks:
 * phrases, pause state, toasts, status banners and TTS dialogs. Each side has one "current"
 * message view plus a RecyclerView history, and a new phrase pushes the previous current text onto
 * the front of that side's list. Receivers and EventBus are registered in onCreate and released in
 * onDestroy, and network events pause the conversation and unbind or rebind the speech service.
 * While the info layout's tag is "init", pause, exit, saving and the TTS settings dialog are
 * refused.
 */
package com.jalranex.drotrlocal.ui.activity;

import android.Manifest;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalranex.drotrlocal.R;
import com.jalranex.drotrlocal.adapter.PhraseAdapter;
import com.jalranex.drotrlocal.model.Participant;
import com.jalranex.drotrlocal.model.UserPhrase;
import com.jalranex.drotrlocal.model.events.MessageChangeInternet;
import com.jalranex.drotrlocal.conversation.ConversationControls;
import com.jalranex.drotrlocal.conversation.ConversationPresenter;
import com.jalranex.drotrlocal.view.conversation.ConversationActivityView;
import com.jalranex.drotrlocal.receiver.AudioOutputReceiver;
import com.jalranex.drotrlocal.receiver.NetworkCheckReceiver;
import com.jalranex.drotrlocal.service.AudioSwitcherService;
import com.jalranex.drotrlocal.service.SpeechService;
import com.jalranex.drotrlocal.ui.dialog.ConversationSettingsDialog;
import com.jalranex.drotrlocal.ui.dialog.ExitDialog;
import com.jalranex.drotrlocal.ui.dialog.TtsMissingDialog;
import com.jalranex.drotrlocal.logging.Logger;
import com.jalranex.drotrlocal.logging.PdfExporter;
import com.jalranex.drotrlocal.logging.PriorityMode;
import com.jalranex.drotrlocal.helper.CommonHelper;
import com.jalranex.drotrlocal.helper.LabelHelper;

import java.util.ArrayList;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ConversationActivity extends AppCompatActivity implements View.OnClickListener,
      ConversationActivityView, AudioOutputReceiver.Listener {

   /**
    * Log tag for every Logger call here. showSnackBar has a parameter also named tag, so inside it
    * the field must be written as this.tag.
    */
   private final String tag = getClass().getSimpleName();

   /**
    * The exit dialog is shown with the framework fragment manager. The TTS settings and
    * missing-TTS dialogs use the support manager, and dismissDialog searches both under these
    * tags.
    */
   private final String exitDialogTag = "dialogExit";
   private final String saveDialogTag = "dialogSave";
   private final String ttsSwitcherDialogTag = "dialogSwitcherTTS";
   private final String noTtsDialogTag = "dialogWithoutTTS";

   /**
    * The "Bound" flags change only in the connection callbacks and in the unbind paths. They
    * report whether a binder is currently live.
    */
   private boolean audioSwitcherBound = false, speechServiceBound = false;
   /**
    * These flags hold what bindService returned. onStop and the internet-disconnected handler call
    * unbindService only when they are true, and then reset them.
    */
   private boolean audioSwitcherBindRequested = false, speechBindRequested = false;

   /**
    * Passed as the argument to savePdf, both on a direct save and after the storage permission is
    * granted.
    */
   private boolean pendingSave = false;
   /**
    * Mirrors the presenter's pause state. Only setPausedState writes it, and togglePause reads it
    * to ask the presenter for the opposite state.
    */
   private boolean paused = false;


    /**
     * Taken once in onCreate and passed to the PDF export as the start time of the transcript.
     */
    private Date startDate;

    /**
     * Built in onCreate before anything else touches it. The service callbacks, lifecycle methods
     * and view getters all dereference it without a null check.
     */
    private ConversationControls conversationController;

    private NetworkCheckReceiver networkCheckReceiver = new NetworkCheckReceiver();
    /**
     * Built with this activity as its listener, so an audio-disconnected broadcast reaches
     * onAudioDisconnected. Both receivers keep an enabled flag that guards against registering or
     * unregistering twice.
     */
    private AudioOutputReceiver audioOutputReceiver = new AudioOutputReceiver(this);

   ImageView syncWheelImage;
   ImageView syncArrowImage;
   TextView ownerStatusText;
   CheckedTextView ownerNameText;
   CheckedTextView ownerLastMsg;
   TextView guestStatusText;
   CheckedTextView guestNameText;
   CheckedTextView guestNewMsg;
   ImageView pauseButton;
   RecyclerView guestRecycler;
   RecyclerView ownerRecycler;
   LinearLayout controlPanel;
   LinearLayout hiddenControlPanel;
   RelativeLayout hintStartSpeakLayout;
   RelativeLayout infoLayout;

   TextView infoDescText;
   TextView infoTitleText;
   TextView infoActionText;

   RelativeLayout ownerSwitcher;
   RelativeLayout guestSwitcher;

   /**
    * Backing lists for the two RecyclerView adapters. Index 0 holds the most recently pushed-out
    * phrase, and because the adapters wrap these same lists, an add followed by
    * notifyDataSetChanged updates the screen.
    */
   private ArrayList<UserPhrase> guestPhrases = new ArrayList<>();
   private ArrayList<UserPhrase> ownerPhrases = new ArrayList<>();

   /**
    * The presenter receives the binder before audioSwitcherBound turns true. On disconnect the
    * flag drops first and the presenter is told afterwards.
    */
   private ServiceConnection audioSwitcherConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
           Logger.debug(tag,  ">>>> Audio Switcher Service connected in activity");
           conversationController.onAudioSwitcherConnected(service);
           audioSwitcherBound = true;
         }

        @Override
        public void onServiceDisconnected(ComponentName name) {
           Logger.debug(tag,  ">>>> audioSwitcher Service disconnected in activity");
           audioSwitcherBound = false;
           conversationController.onAudioSwitcherDisconnected();
        }
    };

   /**
    * Follows the same order as the audio switcher connection. The internet-disconnected handler
    * and onStop may unbind this connection, and the internet-connected handler binds it again.
    */
   private final ServiceConnection speechConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         Logger.debug(tag,  ">>>> Recognize Service connected in activity");
         conversationController.onSpeechServiceConnected(service);
         speechServiceBound = true;
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         Logger.debug(tag,  ">>>> Recognize Service disconnected in activity");
         speechServiceBound = false;
         conversationController.onSpeechServiceDisconnected();
      }
   };

   @Override public String getStartSpeakText() {
      return getString(R.string.start_speak);
   }

   @Override public String getWaitHintText() {
      return getString(R.string.wait_big_hint);
   }

   /**
    * The check uses the fixed engine package name through CommonHelper.isPackageEnabled.
    */
   @Override public boolean isTtsInstalled(String packageName) {
      return CommonHelper.isPackageEnabled(this, "com.google.android.tts");
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      // The window feature must be requested before any content view is set, so both the no-title
      // and full-screen flags come first.
      requestWindowFeature( Window.FEATURE_NO_TITLE );
      getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );

      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_conversation_meetup);

      // When the room id extra is absent, -1 is passed to the presenter.
      conversationController = new ConversationPresenter(this, getIntent().getLongExtra("RoomIdKey", -1L));
      registerReceivers();

      Logger.debug(tag,  "onCreate: ");

      startDate = new Date();

      Logger.debug(tag,  "owner " + getIntent().getStringExtra("LanguageOwner"));
      Logger.debug(tag,  "owner translate" + getIntent().getStringExtra("TransLanguageOwner"));

      Logger.debug(tag, "guest " + getIntent().getStringExtra("LanguageGuest"));
      Logger.debug(tag, "guest translate" + getIntent().getStringExtra("TransLanguageGuest"));

      // readConversationMode needs the presenter already created. initViews runs after it because
      // the name labels come from the presenter's participants.
      readConversationMode();
      initViews();

   }

   @Override
   protected void onStart() {
      super.onStart();

      // When the activity returns while paused, this re-applies the paused icon and hides the
      // arrow and hint before the presenter restarts.
      if (isPaused()) setPausedState(true);
      conversationController.onStart();

      Intent serviceIntent = new Intent(this, AudioSwitcherService.class);
      // bindService returns false when the service cannot be bound. That result is stored so
      // onStop does not unbind a connection that was never accepted.
      audioSwitcherBindRequested = bindService(serviceIntent, audioSwitcherConnection, Context.BIND_AUTO_CREATE);

      Intent modulateIntent = new Intent(this, SpeechService.class);
      speechBindRequested = bindService(modulateIntent, speechConnection, Context.BIND_AUTO_CREATE);

      Logger.debug(tag, "bind services");
   }

   @Override
   protected void onResume() {
      super.onResume();

      Logger.debug(tag,  "onResume, in activity:" + toString());
      conversationController.onResume();
   }

   @Override
   protected void onPause() {
      super.onPause();

      conversationController.onPause();
      // All four dialog tags are dismissed on pause, so no dialog is left attached after the
      // activity leaves the foreground.
      dismissAllDialogs();
   }

   @Override
   protected void onStop() {
      // The presenter stops and the banner is cleared before the services are unbound below.
      conversationController.onStop();
      hideSnackBar();

      Logger.debug(tag, "unbind services, in activity:" + toString());

      // unbindService throws for a connection that is not bound. The request flags follow each
      // bindService call, so each service is unbound whenever a bind was accepted.
      if (speechBindRequested) {
         unbindService(speechConnection);
         speechBindRequested = false;
         speechServiceBound = false;
      }

      if (audioSwitcherBindRequested) {
         unbindService(audioSwitcherConnection);
         audioSwitcherBindRequested = false;
         audioSwitcherBound = false;
      }

      super.onStop();
   }

   @Override
   protected void onRestart() {
      super.onRestart();

      Logger.debug(tag, "onRestart: ");
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();

      // Receivers and the EventBus subscription are released here, mirroring registerReceivers in
      // onCreate.
      conversationController.onDestroy();
      unregisterReceivers();

      Logger.debug(tag, "onDestroy: ");
   }

   @Override public void launchIntent(Intent intent) {
      // Request code 0 routes the result back to the presenter's TTS check in onActivityResult.
      startActivityForResult(intent, 0);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      Logger.debug(tag, "onActivityResult: ");
      // Code 0 is the TTS check started by launchIntent. Code 1 simply closes the screen, and any
      // other code goes to the superclass.
      switch (requestCode) {
         case 0:
            conversationController.onTtsCheckResult(resultCode);
            break;
         case 1:
            finish();
            break;
         default:
            super.onActivityResult(requestCode, resultCode, data);
      }
   }

   /**
    * Pauses the conversation if it is running; a paused conversation stays paused. The presenter
    * then shows the message for the direction and status.
    */
   @Override
   public void onAudioDisconnected(String direction, int status) {
      // togglePause only asks the presenter to change state; the paused field changes once the
      // presenter calls setPausedState.
      if (!isPaused()) {
         togglePause();
      }
      conversationController.showMessage(direction, status);
   }

   private void readConversationMode() {
      // With no intent or no extras, the presenter keeps whatever speaking mode it already has.
      if (getIntent() == null || getIntent().getExtras() == null) {
         return;
      }
      // A missing key gives null from getSerializable, and that null is passed on to
      // setSpeakingMode.
      PriorityMode priorityMode =
            (PriorityMode) getIntent().getExtras().getSerializable("ConversationModeKey");
      conversationController.setSpeakingMode(priorityMode);
   }

   private void initViews() {

      syncWheelImage = (ImageView) findViewById(R.id.sync_layout_image_wheele);
      syncArrowImage = (ImageView) findViewById(R.id.sync_layout_image_arrow);
      ownerStatusText = (TextView) findViewById(R.id.owner_status_text);
      ownerNameText = (CheckedTextView) findViewById(R.id.owner_name);
      ownerLastMsg = (CheckedTextView) findViewById(R.id.ctv_owner_last_msg);
      guestStatusText = (TextView) findViewById(R.id.guest_status_text);
      guestNameText = (CheckedTextView) findViewById(R.id.guest_name);
      guestNewMsg = (CheckedTextView) findViewById(R.id.ctv_guest_new_msg);
      pauseButton = (ImageView) findViewById(R.id.conversation_btn_pause);
      guestRecycler = (RecyclerView) findViewById(R.id.conv_activity_rv_guest);
      ownerRecycler = (RecyclerView) findViewById(R.id.conv_activity_rv_owner);
      controlPanel = (LinearLayout) findViewById(R.id.control_panel);
      hiddenControlPanel = (LinearLayout) findViewById(R.id.control_panel_hidden);
      hintStartSpeakLayout = (RelativeLayout) findViewById(R.id.layout_hint_start_speak);
      infoLayout = (RelativeLayout) findViewById(R.id.info_layout);
      infoDescText = (TextView) findViewById(R.id.info_layout_desc);
      infoTitleText = (TextView) findViewById(R.id.info_layout_title);
      infoActionText = (TextView) findViewById(R.id.info_layout_action_text);
      ownerSwitcher = (RelativeLayout) findViewById(R.id.view_owner_switcher);
      guestSwitcher = (RelativeLayout) findViewById(R.id.view_guest_switcher);

      RelativeLayout controlPanelArrowHidePanel = (RelativeLayout) findViewById(R.id.control_panel_arrow_hide_panel);
      ImageView conversationBtnExit = (ImageView) findViewById(R.id.conversation_btn_exit);
      ImageView conversationBtnDownShare = (ImageView) findViewById(R.id.conversation_btn_down_share);
      ImageView conversationBtnTtsSwitcher = (ImageView) findViewById(R.id.conversation_btn_tts_switcher);


      // Both histories use vertical linear lists. The second adapter argument is true only for the
      // owner list.
      guestRecycler.setLayoutManager(new LinearLayoutManager(this));
      ownerRecycler.setLayoutManager(new LinearLayoutManager(this));

      PhraseAdapter guestAdapter = new PhraseAdapter(guestPhrases, false);
      PhraseAdapter ownerAdapter = new PhraseAdapter(ownerPhrases, true);

      guestRecycler.setAdapter(guestAdapter);
      ownerRecycler.setAdapter(ownerAdapter);

      // A scrolling movement method lets a long current message scroll inside its own view instead
      // of being cut off.
      ownerLastMsg.setMovementMethod(new ScrollingMovementMethod());
      guestNewMsg.setMovementMethod(new ScrollingMovementMethod());

    // Every view passed here is routed to onClick(View), which switches on the view id.
    setClickListeners(controlPanelArrowHidePanel, hiddenControlPanel, ownerStatusText, ownerNameText,
          ownerLastMsg, ownerSwitcher, guestStatusText, guestNameText, guestNewMsg, guestSwitcher,
          conversationBtnTtsSwitcher);

      // assign button click listeners
      pauseButton.setOnClickListener(pauseClickListener);
      conversationBtnExit.setOnClickListener(exitClickListener);
      conversationBtnDownShare.setOnClickListener(saveClickListener);

      // The owner label comes from getParticipantLabel and the guest label from
      // getParticipantName. Both depend on the current orientation.
      String ownerLabel = LabelHelper.getParticipantLabel(getOwner(), getResources().getConfiguration().orientation, this);
      String guestLabel = LabelHelper.getParticipantName(getGuest(), getResources().getConfiguration().orientation, this);

      ownerNameText.setText(ownerLabel);
      guestNameText.setText(guestLabel);
      // The side arrow stays invisible until updateArrow first shows it, while the sync wheel
      // starts spinning at once.
      syncArrowImage.setVisibility(View.INVISIBLE);
      startSyncWheel();
   }

   private View.OnClickListener pauseClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         togglePause();
      }
   };

   private View.OnClickListener exitClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         // Exit is refused while the banner tag is "init". Otherwise the conversation is paused
         // first, so speech does not continue behind the dialog.
         if (infoLayout.getTag() != null && infoLayout.getTag().toString().equals("init")) {
            showToast("DROTR MeetUp can not exit", -1);
         } else {
            if (!isPaused()) {
               togglePause();
            }
            showExitDialog();
         }
      }
   };

   private View.OnClickListener saveClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         // Saving follows the same "init" rule as exit. A successful export then finishes the
         // activity through the savePdf callback.
         if (infoLayout.getTag() != null && infoLayout.getTag().toString().equals("init")) {
            showToast("DROTR MeetUp can not save PDF", -1);
         } else {
            if (!isPaused()) {
               togglePause();
            }
            saveConversation();
         }
      }
   };

   /**
    * Gives each view the activity itself as its click listener.
    */
   private void setClickListeners(View... views) {
      for (View v : views) {
         v.setOnClickListener(this);
      }
   }

   private void registerReceivers() {
      // Each registration is skipped when already done, so calling this twice does not register a
      // receiver twice.
      if (!audioOutputReceiver.isEnabled()) {
         // Listens for the app's own audio-disconnected action, which AudioOutputReceiver reports
         // to onAudioDisconnected.
         IntentFilter audioStateFilter = new IntentFilter("com.jalranex.drotrlocal.ACTION_AUDIO_DISCONNECTED");
         registerReceiver(audioOutputReceiver, audioStateFilter);
         audioOutputReceiver.setEnabled(true);
      }
      if (!EventBus.getDefault().isRegistered(this)) {
         EventBus.getDefault().register(this);
      }

      if (!networkCheckReceiver.isEnabled()) {
         // The system connectivity-change action feeds NetworkCheckReceiver.
         IntentFilter netCheckFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
         registerReceiver(networkCheckReceiver, netCheckFilter);
         networkCheckReceiver.setEnabled(true);
      }
   }

   /**
    * Routes to the plain variants, which show the speaker's own name on that speaker's side.
    */
   @Override public void showPhrase(String text, boolean isOwner) {
      if (isOwner) {
         showOwnerPhrase(text);
      } else {
         showGuestPhrase(text);
      }
   }

   /**
    * Routes to the "active" variants, which show the speaker's text on the opposite side under the
    * speaker's name.
    */
   @Override public void showPhraseForSide(String text, boolean isOwner) {
      if (isOwner) {
         showActiveOwnerPhrase(text);
      } else {
         showActiveGuestPhrase(text);
      }
   }

   /**
    * Routes exactly as showPhraseForSide does.
    */
   @Override
   public void showFinalPhrase(String phrase, boolean fromOwner, boolean highlighted) {
      if (fromOwner) {
         showActiveOwnerPhrase(phrase);
      } else {
         showActiveGuestPhrase(phrase);
      }
   }

   /**
    * Moves the current guest text into history, then shows the new one. Example: with current "Ann
    * : hi" and input "bye", guestPhrases gains ("Ann : hi", false) at index 0 and the view shows
    * "Ann : bye" unchecked. The first phrase only makes the view visible.
    */
   private void showGuestPhrase(String guestText) {
      Participant guest = getGuest();

      if (guestNewMsg.getText().toString().isEmpty()) {
         guestNewMsg.setVisibility(View.VISIBLE);
      } else {
         guestPhrases.add(0, new UserPhrase(guestNewMsg.getText().toString(), guestNewMsg.isChecked()));
      }

      // The same name-prefixed string goes to the view and to the participant's last phrase. The
      // unchecked state and setPhraseFromActiveSpeaker(false) both mark a non-active speaker.
      guestNewMsg.setText(guest.getName() + " : " + guestText);
      guestNewMsg.setChecked(false);
      guest.getmLastPhrase().setPhrase(guest.getName() + " : " + guestText);
      guest.getmLastPhrase().setPhraseFromActiveSpeaker(false);
      guestRecycler.getAdapter().notifyDataSetChanged();
   }

   /**
    * Mirrors showGuestPhrase on the owner side, but marks the phrase as coming from the active
    * speaker: the view is checked and the flag is true.
    */
   private void showOwnerPhrase(String ownerText) {
      Participant owner = getOwner();

      if (ownerLastMsg.getText().toString().isEmpty()) {
         ownerLastMsg.setVisibility(View.VISIBLE);
      } else {
         ownerPhrases.add(0, new UserPhrase(ownerLastMsg.getText().toString(), ownerLastMsg.isChecked()));
      }
      ownerLastMsg.setText(owner.getName() + " : " + ownerText);
      ownerLastMsg.setChecked(true);
      owner.getmLastPhrase().setPhrase(owner.getName() + " : " + ownerText);
      owner.getmLastPhrase().setPhraseFromActiveSpeaker(true);
      ownerRecycler.getAdapter().notifyDataSetChanged();
   }

   /**
    * The owner's phrase lands in the guest's current view, prefixed with the owner's name and
    * checked. On the first phrase the start-speaking hint is hidden as well.
    */
   private void showActiveOwnerPhrase(String guestText) {
      Participant guest = getGuest();

      if (guestNewMsg.getText().toString().isEmpty()) {
         guestNewMsg.setVisibility(View.VISIBLE);
         hintStartSpeakLayout.setVisibility(View.GONE);
      } else {
         guestPhrases.add(0, new UserPhrase(guestNewMsg.getText().toString(), guestNewMsg.isChecked()));
      }

      guestNewMsg.setText(getOwner().getName() + " : " + guestText);
      guestNewMsg.setChecked(true);
      guest.getmLastPhrase().setPhrase(getOwner().getName() + " : " + guestText);
      guest.getmLastPhrase().setPhraseFromActiveSpeaker(true);
      guestRecycler.getAdapter().notifyDataSetChanged();
   }

   /**
    * The guest's phrase lands in the owner's current view, prefixed with the guest's name and
    * unchecked. The owner's last phrase is marked as not from the active speaker.
    */
   private void showActiveGuestPhrase(String ownerText) {
      Participant owner = getOwner();

      if (ownerLastMsg.getText().toString().isEmpty()) {
         ownerLastMsg.setVisibility(View.VISIBLE);
         hintStartSpeakLayout.setVisibility(View.GONE);
      } else {
         ownerPhrases.add(0, new UserPhrase(ownerLastMsg.getText().toString(), ownerLastMsg.isChecked()));
      }

      ownerLastMsg.setText(getGuest().getName() + " : " + ownerText);
      ownerLastMsg.setChecked(false);
      owner.getmLastPhrase().setPhrase(getGuest().getName() + " : " + ownerText);
      owner.getmLastPhrase().setPhraseFromActiveSpeaker(false);
      ownerRecycler.getAdapter().notifyDataSetChanged();
   }

   @Override public boolean isConversationEmpty() {
      // True only when both histories are empty and both current message views are blank.
      // updateHint relies on this to decide whether to show the start hint.
      return guestRecycler.getAdapter().getItemCount() < 1 && ownerRecycler.getAdapter().getItemCount() < 1
            && ownerLastMsg.getText().toString().isEmpty() && guestNewMsg.getText().toString()
            .isEmpty();
   }

   @Override
   public void attachView() {
      conversationController.initTts(this);
   }

   @Override public void showStatusAlert(String status, int detailsRes) {
      // The message is built before the tag check. The banner is skipped when there is no tag or
      // the tag is "init".
      String disconnectMessage = LabelHelper.getDisconnectedMessage(this, status, detailsRes);
      if (infoLayout.getTag() == null || infoLayout.getTag().toString().equals("init")) {
         return;
      }
      // The banner's action calls togglePause, which resumes a paused conversation.
      showSnackBar(-1, disconnectMessage, "", getString(R.string.continue_word), -1,
            new View.OnClickListener() {
               @Override public void onClick(View v) {
                  togglePause();
               }
            }, "STATUS_AUDIO_DISCONNECTED");
            // showInfoLayout hides the banner first, which resets the layout tag to "", and then
            // makes it visible.
            showInfoLayout();
   }

   private void unregisterReceivers() {
      // Each release is guarded by its enabled flag or by isRegistered, so calling this when
      // nothing is registered does nothing.
      if (networkCheckReceiver.isEnabled()) {
         // disable BroadcastReceiver
         unregisterReceiver(networkCheckReceiver);
         networkCheckReceiver.setEnabled(false);
      }
      if (audioOutputReceiver.isEnabled()) {
         unregisterReceiver(audioOutputReceiver);
         audioOutputReceiver.setEnabled(false);
      }
      if (EventBus.getDefault().isRegistered(this)) {
         EventBus.getDefault().unregister(this);
      }
   }

   public Participant getOwner() {
      return conversationController.getOwnerParticipant();
   }

   public Participant getGuest() {
      return conversationController.getGuestParticipant();
   }

   /**
    * The active participant is compared with the owner and guest by name in onClick and
    * updateStateIndicators.
    */
   private Participant getActiveParticipant() {
      return conversationController.getCurrentParticipant();
   }

   @Subscribe
   public void onEventMainThread(MessageChangeInternet message) {
      Logger.debug(tag,  " invoked onEventMainThread " + message.message);

        // The switch is on the message string. Strings other than the three cases are only logged.
        switch (message.message) {
            // Unbinds speech, pauses the presenter and shows a banner whose action opens the Wi-Fi
            // settings. The hint is hidden afterwards.
            case "internet_disconnected":
               // the speech service may already be unbound, e.g. after onStop
               if (speechBindRequested) {
                  unbindService(speechConnection);
               }
               speechServiceBound = false;
               speechBindRequested = false;

               conversationController.setPaused(true);
               showSnackBar(-1, getString(R.string.no_internet_connection), "",
                     getString(R.string.turn_on), -1, new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                     startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                  }
               }, "KEY_INTERNET_DISCONNECTED");
               showInfoLayout();
               hideHintLayout();
                break;
            // Both paths leave the method without any change on screen. A slow connection is only
            // logged.
            case "internet_too_slow":
               if (infoLayout.getTag() == null || infoLayout.getTag().toString().equals("init")) {
                  return;
               }
                break;

            // Reconnection is ignored when there is no banner tag or the tag is "init".
            case "internet_connected":
               Logger.debug(tag, " KEY_INTERNET_CONNECTED != STATUS_RECOGNIZE");
               if (infoLayout.getTag() == null || infoLayout.getTag().toString().equals("init")) {
                  return;
               }

               Intent serviceIntentM = new Intent(this, SpeechService.class);
               // Rebinding here records the bind request again, so onStop can unbind it.
               speechBindRequested = bindService(serviceIntentM, speechConnection, Context.BIND_AUTO_CREATE);

               // The banner's action resumes the presenter. The conversation stays paused until
               // that action is tapped.
               showSnackBar(-1, getString(R.string.internet_connected), "",
                     getString(R.string.resume_conversation), -1, new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                     conversationController.setPaused(false);
                  }
               }, "KEY_INTERNET_CONNECTED");
                showInfoLayout();
                break;

        }
    }

  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The presenter gets first chance at the key. If it returns false, the key gets the default
    // handling.
    return conversationController.onVolumeKey(keyCode, event) || super.onKeyDown(keyCode, event);
  }

  private void showTtsSwitcherDialog() {
    // The dialog is pre-filled with each participant's current TTS flag.
    ConversationSettingsDialog tgl = new ConversationSettingsDialog();

    tgl.setOnApplyClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Apply writes both flags back to the participants. The dialog is dismissed and the
        // conversation resumed only when it is paused.
        getOwner().setTTSEnable(tgl.isOwnerTtsEnabled());
        getGuest().setTTSEnable(tgl.isGuestTtsEnabled());
        if (isPaused()) {
          dismissDialog(ttsSwitcherDialogTag);
          conversationController.setPaused(false);
        }
      }
    });

    tgl.setOwnerTtsEnabled(getOwner().isTTSEnable());
    tgl.setGuestTtsEnabled(getGuest().isTTSEnable());

    // The same rotation rule is used by all three dialogs: content turned 180 degrees in portrait
    // and upright in landscape.
    if (isPortrait()) {
      tgl.setContentRotation(180f);
    } else {
      tgl.setContentRotation(0f);
    }

    // The dialog is not cancelable, so only its own buttons close it.
    tgl.setCancelable(false);
    tgl.show(getSupportFragmentManager(), ttsSwitcherDialogTag);
  }

   @Override public void showNoTtsDialog() {
      final TtsMissingDialog dialog = new TtsMissingDialog();
      dialog.setOnCancelClickListener(new View.OnClickListener() {

         @Override public void onClick(View view) {
            // Cancel resumes a paused conversation before dismissing the dialog.
            if (isPaused()) {
               conversationController.setPaused(false);
            }
            dismissDialog(noTtsDialogTag);
         }
      });

      dialog.setOnInstallClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // The store-app URI is tried first. When no activity handles it,
            // ActivityNotFoundException sends the user to the web page instead.
            try {
               dismissDialog(noTtsDialogTag);
               startActivity(new Intent(Intent.ACTION_VIEW,
                     Uri.parse("market://details?id=com.google.android.tts")));
            } catch (ActivityNotFoundException e) {
               startActivity(new Intent(Intent.ACTION_VIEW,
                     Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.tts")));
            }
         }
      });

      if (isPortrait()) {
         dialog.setContentRotation(180f);
      } else {
         dialog.setContentRotation(0f);
      }

      dialog.setCancelable(false);
      dialog.show(getSupportFragmentManager(), noTtsDialogTag);
   }

    private void showExitDialog() {
        ExitDialog dialog = new ExitDialog();
        dialog.setOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling the exit dialog resumes a paused conversation.
                if (isPaused()) { conversationController.setPaused(false); }
                dismissDialog(exitDialogTag);
            }
        });

        dialog.setOnExitClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Exit goes through the normal back handling rather than calling finish directly.
                onBackPressed();
            }
        });

        if(isPortrait()) {
            dialog.setContentRotation(180f);
        } else {
            dialog.setContentRotation(0f);
        }

        dialog.setCancelable(false);
        // The framework fragment manager is used here, so dismissDialog finds this dialog in its
        // first branch.
        dialog.show(getFragmentManager(), exitDialogTag);
    }

    /**
     * Tags with no dialog showing are skipped, because dismissDialog returns false for them.
     */
    private void dismissAllDialogs() {
      dismissDialog(noTtsDialogTag);
      dismissDialog(ttsSwitcherDialogTag);
      dismissDialog(saveDialogTag);
      dismissDialog(exitDialogTag);
    }

    /**
     * Returns true when a dialog under the tag was found, added and dismissed, searching the
     * framework manager first. Returns false when neither manager holds one.
     */
    private boolean dismissDialog(String tag){
        if (getFragmentManager().findFragmentByTag(tag) != null && getFragmentManager().findFragmentByTag(tag).isAdded()) {
            DialogFragment dialogFragment = (DialogFragment) getFragmentManager().findFragmentByTag(tag);
            dialogFragment.dismiss();
            return true;
        }
        // The TTS settings and missing-TTS dialogs are shown with the support fragment manager.
        android.support.v4.app.Fragment supportDialog = getSupportFragmentManager().findFragmentByTag(tag);
        if (supportDialog instanceof android.support.v4.app.DialogFragment && supportDialog.isAdded()) {
            ((android.support.v4.app.DialogFragment) supportDialog).dismiss();
            return true;
        }
        return false;
    }

    private boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private void disableSwitchers() {
        guestSwitcher.setEnabled(false);
        ownerSwitcher.setEnabled(false);
    }

    private void enableSwitchers() {
        guestSwitcher.setEnabled(true);
        ownerSwitcher.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        // Each side's ids share one branch. Tapping a side is refused while paused or when that
        // side is already active; otherwise the presenter switches to it and listens, with true
        // meaning the owner.
        switch (v.getId()) {
            case R.id.tv_guest_phrase:
            case R.id.guest_status_text:
            case R.id.guest_name:
            case R.id.ctv_guest_new_msg:
            case R.id.view_guest_switcher:
               if (isPaused()) {
                  showToast("In Pause now", -1);
               } else {
                  // Sides are compared by participant name, so if both participants had the same
                  // name, either tap would report that side as already active.
                  if (getActiveParticipant().getName().equals(getGuest().getName())) {
                     showToast(getString(R.string.error_change_active_side,
                           getString(R.string.user_guest)), -1);
                  } else {
                     conversationController.setCurrentParticipantAndListen(false);
                  }
               }
                 break;
            case R.id.owner_status_text:
            case R.id.owner_name:
            case R.id.ctv_owner_last_msg:
            case R.id.view_owner_switcher:
               if (isPaused()) {
                  showToast("Pause", -1);
               } else {
                  if (getActiveParticipant().getName().equals(getOwner().getName())) {
                     showToast(getString(R.string.error_change_active_side,
                           getString(R.string.user_owner)), -1);
                  } else {
                     conversationController.setCurrentParticipantAndListen(true);
                  }
           }
           break;
        case R.id.conversation_btn_tts_switcher:
           // The TTS settings dialog is allowed when the tag is absent or anything but "init". It
           // is shown first, and then a running conversation is paused.
           if (infoLayout.getTag() == null || !infoLayout.getTag().toString().equals("init")) {
              showTtsSwitcherDialog();
              if (!isPaused()) {
                 togglePause();
              }
           } else {
              showToast(getString(R.string.error_set_tts_switch), -1);
           }
           break;
        case R.id.control_panel_hidden:
           // The panel swap happens at the animation's start, so the full panel is visible while
           // it animates in.
           Animation a = AnimationUtils.loadAnimation(this, R.anim.control_panel_in);
           a.setAnimationListener(new Animation.AnimationListener() {
              @Override public void onAnimationStart(Animation animation) {
                 hiddenControlPanel.setVisibility(View.GONE);
                 controlPanel.setVisibility(View.VISIBLE);
              }

              @Override public void onAnimationEnd(Animation animation) {
              }

              @Override public void onAnimationRepeat(Animation animation) {

              }
           });
           controlPanel.startAnimation(a);
           break;
        case R.id.control_panel_arrow_hide_panel:
           // Hiding runs in two steps. The control panel animates out, and when that ends it is
           // removed and the hidden panel is animated in.
           Animation b = AnimationUtils.loadAnimation(this, R.anim.control_panel_out);
           b.setAnimationListener(new Animation.AnimationListener() {
              @Override public void onAnimationStart(Animation animation) {

              }

              @Override public void onAnimationEnd(Animation animation) {
                 controlPanel.setVisibility(View.GONE);
                 Animation a = AnimationUtils.loadAnimation(ConversationActivity.this,
                       R.anim.control_panel_in);
                 a.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation animation) {
                       hiddenControlPanel.setVisibility(View.VISIBLE);
                    }

                    @Override public void onAnimationEnd(Animation animation) {
                    }

                    @Override public void onAnimationRepeat(Animation animation) {
                    }
                 });
                 hiddenControlPanel.startAnimation(a);
              }

              @Override public void onAnimationRepeat(Animation animation) {

              }
           });
           controlPanel.startAnimation(b);
           break;
     }
  }

   @Override
   public void showToast(String toastText, int toastRes) {
      // Joins the text and the resource string with one space only when both are non-empty.
      // Example: ("Pause", -1) gives "Pause", and (null, res) gives the resource text alone.
      if (toastText == null) {
         toastText = "";
      }
      String text2 = toastRes != -1 ? getString(toastRes) : "";
      StringBuilder builder = new StringBuilder().append(toastText);
      if (!toastText.isEmpty() && !text2.isEmpty()) {
         builder.append(" ");
      }
      String message = builder.append(text2).toString();
      // Portrait uses the custom toast layout near the top, 200 pixels down. Landscape uses a
      // plain short toast.
      if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
         LayoutInflater inflater = getLayoutInflater();
         View layout = inflater.inflate(R.layout.toast_layout_meetup,
               (ViewGroup) findViewById(R.id.toast_layout_root));
         TextView text = (TextView) layout.findViewById(R.id.toast_text_id);
         text.setText(message);
         Toast toast = new Toast(this);
         toast.setDuration(Toast.LENGTH_SHORT);
         toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
         toast.setView(layout);
         toast.show();
      } else {
         Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
      }
   }

   @Override
   public void showSnackBar(int titleRes, String titleStr, String description, String actionStr,
                            int actionRes, View.OnClickListener actionListener, String tag) {
      // The resource wins when titleRes is not -1, then titleStr, then "". For the action,
      // actionStr is used only when actionRes is -1.
      String title = titleRes != -1 ? getString(titleRes) : titleStr != null ? titleStr : "";
      String action = actionRes == -1 ? actionStr : getString(actionRes);
      // The tag is stored on the layout and later checked by the "init" rules. This method fills
      // the banner but does not make it visible; callers follow with showInfoLayout.
      hideSnackBar();
      Logger.debug(this.tag, "setupCustomSnackBar: invoked with " + title + " " + action + " " + tag);
      infoLayout.setTag(tag);

      infoTitleText.setText("");
      // A null or empty description hides the description view.
      if (description != null && !description.equals("")) {
         infoDescText.setText("");
      } else {
         infoDescText.setVisibility(View.GONE);
      }
      infoTitleText.setText(title);
      infoDescText.setText(description);

      // The action text is hidden unless both a listener and a non-empty action string are given.
      if (actionListener == null || action == null || action.isEmpty()) {
         infoActionText.setVisibility(View.GONE);
      } else {
         infoActionText.setText(action);
         infoActionText.setVisibility(View.VISIBLE);
         infoActionText.setOnClickListener(actionListener);
      }
   }

   private void hideSnackBar() {
      // Resetting the tag to "" means the "init" checks no longer block once a banner is hidden.
      infoLayout.setTag("");
      if (null != infoLayout && infoLayout.isShown()) {
         infoLayout.setVisibility(View.GONE);
      }
   }

   @Override
   public void showInfoLayout() {
      hideSnackBar();
      // infoLayout is checked for null only after hideSnackBar has already used it.
      if (infoLayout == null) return;
      infoLayout.setVisibility(View.VISIBLE);
   }

   private void setActiveSide(boolean isOwner) {
      // The two name views carry the active-side mark as their checked state, and exactly one is
      // checked.
      ownerNameText.setChecked(isOwner);
      guestNameText.setChecked(!isOwner);
   }

   private void startSyncWheel() {
      // The wheel stays hidden while its image and rotation are reset, then is shown already
      // spinning.
      syncWheelImage.setVisibility(View.INVISIBLE);
      syncWheelImage.setImageResource(R.drawable.arrow_yellow);
      syncWheelImage.setRotation(0f);
      Animation rotation = AnimationUtils.loadAnimation(this, R.anim.anim_rotate);
      syncWheelImage.startAnimation(rotation);
      syncWheelImage.setVisibility(View.VISIBLE);
   }

   private void updateArrow(boolean ownerActive) {
      // The arrow points one way for the guest and is turned 180 degrees when the owner is active.
      // The name views' checked state is updated to match.
      syncArrowImage.setVisibility(View.INVISIBLE);
      syncArrowImage.setImageResource(R.drawable.arrow_green);
      syncArrowImage.setRotation(0f);
      if (ownerActive) {
         syncArrowImage.setRotation(180f);
      }

      syncArrowImage.setVisibility(View.VISIBLE);
      setActiveSide(ownerActive);
   }

   private void hideArrow() {
      syncArrowImage.setVisibility(View.INVISIBLE);
   }

   @Override
   public void hideHintLayout() {
      // Uses GONE, unlike updateHint, which uses INVISIBLE and keeps the layout's space.
      if (hintStartSpeakLayout.isShown()) {
         hintStartSpeakLayout.setVisibility(View.GONE);
      }
   }

   public void updateHint() {
      // For an empty conversation, the first child of the hint layout is cast to TextView and
      // filled with the presenter's first phrase. Otherwise the hint is made invisible.
      if (isConversationEmpty()) {
         hintStartSpeakLayout = (RelativeLayout) findViewById(R.id.layout_hint_start_speak);
         TextView hintText = (TextView) hintStartSpeakLayout.getChildAt(0);
         if (hintText != null) {
            hintText.setText(conversationController.getFirstPhrase());
         }
         hintStartSpeakLayout.setVisibility(View.VISIBLE);
      } else {
         hintStartSpeakLayout.setVisibility(View.INVISIBLE);
      }
   }

   @Override
   public void updateStateIndicators(boolean isListening) {
      // While listening, the arrow is hidden and the switchers are disabled so the side cannot
      // change mid-utterance.
      if (isListening) {
         hideArrow();
         disableSwitchers();
      } else {
         // When idle, the banner is cleared and the hint refreshed. The arrow and switchers then
         // follow the pause state, pointing to the active side when running.
         hideSnackBar();
         updateHint();
         if (isPaused()) {
            hideArrow();
            disableSwitchers();
         } else {
            boolean ownerActive = getActiveParticipant().getName().equals(getOwner().getName());
            updateArrow(ownerActive);
            enableSwitchers();
         }
      }
   }

   /**
    * Nothing on screen changes for this call. The labels are set once in initViews.
    */
   @Override public void setParticipantNames(String ownerName, String guestName) {
   }

   /**
    * The presenter closes the screen when no room could be made for the conversation.
    */
   @Override public void closeScreen() {
      finish();
   }

   @Override public void onCredentialsError() {
   }

   @Override
   public void setPausedState(boolean isPaused) {
      // Pausing hides the arrow and hint and shows the play icon. Resuming shows the pause icon.
      if (isPaused) {
         hideArrow();
         hideHintLayout();
         setPauseIcon(R.drawable.ic_play);
      } else {
         setPauseIcon(R.drawable.ic_pause);
      }
      this.paused = isPaused;
      // Re-enables the button that togglePause disabled, so only one pause request is pending at a
      // time.
      pauseButton.setEnabled(true);
   }

   private void togglePause() {
      Logger.debug(tag, " from pauseConversationListener called");
      // While the tag is "init" the request is dropped. Otherwise the button stays disabled until
      // the presenter answers through setPausedState.
      if(infoLayout.getTag() == null || !infoLayout.getTag().toString().equals("init")){
         pauseButton.setEnabled(false);
         conversationController.setPaused(!isPaused());
      }
   }

   @Override public boolean isPaused() {
      return paused;
   }

   private void setPauseIcon(int icon) {
      pauseButton.setImageResource(icon);
   }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    // Code 3 matches the request made in saveConversation. A cancelled request arrives with empty
    // results and is treated as denied.
    if (requestCode == 3) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        savePdf(pendingSave);
      } else {
        showToast(getString(R.string.WRITE_EXTERNAL_STORAGE_WAS_DENIED), -1);
      }
    }
  }

  /**
   * Without the storage permission it is requested under code 3, and onRequestPermissionsResult
   * saves once it is granted.
   */
  private void saveConversation() {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED) {
      savePdf(pendingSave);
    } else {
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
    }
  }

  private void savePdf(boolean isNewToFirm) {
    // The exporter receives both participants and the text of both current message views. The
    // histories and startDate follow in exportTranscript.
    PdfExporter pdfExporter = new PdfExporter(getResources(), getOwner(), getGuest(),
        ownerLastMsg.getText().toString(), guestNewMsg.getText().toString());

    pdfExporter.exportTranscript(ownerPhrases, guestPhrases, startDate,
        new PdfExporter.ExportCallback() {
          @Override
          public void onExported(String fileDir) {
            // A finished export closes the screen. The toast is built on the application context
            // because the activity is finishing.
            finish();

            Toast.makeText(getApplicationContext(), getResources().getString(R.string.pdf_saved),
                Toast.LENGTH_SHORT).show();
          }
        });
  }
}
