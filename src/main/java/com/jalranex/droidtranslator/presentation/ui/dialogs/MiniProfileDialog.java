/*
 * Shows a small profile card for a User handed in through the fragment arguments. The card offers
 * different actions depending on whether that user is a contact. Contacts get chat, voice and
 * video call, an info screen and a popup menu whose entries follow the user's state. Other users
 * get an invite-by-share button. Contact changes are posted on the EventBus as request events and
 * also reported to an optional ContactChangeListener. The fragment is registered on the EventBus
 * from onViewCreated to onDestroyView, which lets it receive gift link responses. Call buttons
 * that lack permissions ask for them, and onRequestPermissionsResult resumes the call.
 */
package com.jalranex.droidtranslator.presentation.ui.dialogs;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalranex.droidtranslator.DROTRApp;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.ActionItem;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.model.events.contacts.AddUserRequest;
import com.jalranex.droidtranslator.model.events.contacts.BlockUserRequest;
import com.jalranex.droidtranslator.model.events.contacts.DeleteUserRequest;
import com.jalranex.droidtranslator.model.events.other.RecommendApp;
import com.jalranex.droidtranslator.model.events.other.YouGiverLinkResponse;
import com.jalranex.droidtranslator.presentation.ui.activities.CallActivity;
import com.jalranex.droidtranslator.presentation.ui.activities.ChatActivity;
import com.jalranex.droidtranslator.presentation.ui.activities.ContactProfileActivity;
import com.jalranex.droidtranslator.presentation.ui.adapters.ActionItemAdapter;
import com.jalranex.droidtranslator.presentation.ui.dialog.LoginConfirmDialog;
import com.jalranex.droidtranslator.presentation.ui.dialog.NotificationDialog;
import com.jalranex.droidtranslator.util.AppPreferences;
import com.jalranex.droidtranslator.util.AnalyticsTracker;
import com.jalranex.droidtranslator.util.ImageLoader;
import com.jalranex.droidtranslator.util.PermissionChecker;
import com.jalranex.droidtranslator.links.YouGiverLinks;
import com.jalranex.droidtranslator.xmpp.CallsManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MiniProfileDialog extends DialogFragment {

    private static final String TAG = "TAG_" + MiniProfileDialog.class.getSimpleName();

    private ImageView userIcon;
    /**
     * Built only for contacts in setupPopupMenu, and stays null otherwise. The menu button checks
     * for null at click time.
     */
    private ListPopupWindow popupMenu;
    /**
     * Read from the arguments in onCreateView. Every click handler below reads this field.
     */
    private User user;
    /**
     * Optional and may stay null, so each callback site checks it before calling.
     */
    private ContactChangeListener listener;
    private ProgressBar progressBar;

    /**
     * The user goes into the arguments under "user", the key onCreateView reads. Arguments are
     * kept when the fragment manager re-creates the fragment.
     */
    public static MiniProfileDialog newInstance(User user) {
        MiniProfileDialog frag = new MiniProfileDialog();
        Bundle args = new Bundle();
        args.putParcelable("user", user);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paired with unregister in onDestroyView. Registering an already registered subscriber
        // makes EventBus throw, so the two calls must stay balanced across view re-creation.
        EventBus.getDefault().register(this);
        // Hides the soft keyboard, drops the title and makes the window background transparent, so
        // only the inflated layout is drawn.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            // 2 is DialogFragment.STYLE_NO_FRAME.
            setStyle(2, android.R.style.Theme);
        }
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Without arguments or without a user, the dialog dismisses itself and supplies no view.
        // All code after this point assumes user is non-null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            user = bundle.getParcelable("user");
            if (user == null) {
                dismiss();
                return null;
            }
        } else {
            dismiss();
            return null;
        }

        // The layout follows the contact flag. Each bind method below looks up its view ids only
        // in its matching branch, so each layout needs only the ids for its own case.
        final View view = inflater.inflate(getLayoutResId(user.isDrotrContact()), container);

        TextView userName = view.findViewById(R.id.miniprofile_user_name_tv);
        userName.setText(user.getName());

        userIcon = view.findViewById(R.id.miniprofile_user_icon);
        progressBar = view.findViewById(R.id.progress);
        // Must follow the lookup of userIcon, because the loader writes into that view.
        loadAvatar();

        bindGiftButton(view);

        bindMenuButtons(view);

        bindMessageButtons(view);

        bindInviteButton(view);

        setupPopupMenu(view);

        getDialog().setCanceledOnTouchOutside(true);

        // A tap on the root area closes the dialog, in addition to the cancel-on-touch-outside
        // above.
        view.findViewById(R.id.fragment_root).setOnClickListener(v -> dismiss());
        return view;
    }

    public void setListener(ContactChangeListener listener) {
        this.listener = listener;
    }

    private void bindGiftButton(View view) {
        view.findViewById(R.id.miniprofile_send_gift_btn).setOnClickListener(v -> {
            // The event label gets the suffix only for a contact whose state is 0. Such a user
            // sends "MiniProfileDialogWithGlobalContacts", and any other user sends
            // "MiniProfileDialog".
            AnalyticsTracker.getInstance().sendEvent("gift", "Sentgift", "MiniProfileDialog" + (user.isDrotrContact() && user.getState() == 0 ? "WithGlobalContacts" : ""));

            // The gift action shows a notice and closes the profile; no gift is sent.
            showComingSoon();
            dismiss();
        });
    }

    private void showComingSoon() {
        LoginConfirmDialog sceneLipSyncingDialog = new LoginConfirmDialog(getContext(), R.string.cancel, getString(R.string.coming_soon));
        // Confirming closes only the notice; the profile has already been dismissed right after
        // show.
        sceneLipSyncingDialog.setConfirmListener(v1 -> sceneLipSyncingDialog.dismiss());

        sceneLipSyncingDialog.show();
    }

    private void bindInviteButton(View view) {
        // The invite button is bound only for non-contacts.
        if (!user.isDrotrContact()) {
            View sendInvitationBtn = view.findViewById(R.id.miniprofile_invite_btn);
            sendInvitationBtn.setOnClickListener(v -> {
                AnalyticsTracker.getInstance().sendEvent("contacts", "InviteDROTR", "MiniProfileDialog");
                // RecommendApp is posted before the share chooser opens, so subscribers learn of
                // the recommendation even if the user backs out of the chooser.
                EventBus.getDefault().post(new RecommendApp());

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(R.string.recommend_subject));
                intent.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.recommend_body));
                intent.setType("text/plain");
                startActivity(Intent.createChooser(intent, ""));
                dismiss();
            });
        }
    }

    private void bindMessageButtons(View view) {
        if (user.isDrotrContact()) {
            View sendMessageBtn = view.findViewById(R.id.miniprofile_send_message_btn);
            sendMessageBtn.setOnClickListener(v -> {
                // The outer check already holds here, so the chat event is always sent, with the
                // same state-0 suffix rule as the gift button.
                if (user.isDrotrContact()) {
                    AnalyticsTracker.getInstance().sendEvent("chat", "Chat", "MiniProfileDialog" + (user.getState() == 0 ? "WithGlobalContacts" : ""));
                }
                dismiss();
                ChatActivity.start(getActivity(), user.getAccount(), user.getUserId());
            });

            View voiceCallBtn = view.findViewById(R.id.miniprofile_call_btn);
            voiceCallBtn.setOnClickListener(v -> {
                // Voice calls need only RECORD_AUDIO. If the permission is granted but a call is
                // active, a toast is shown and the dialog stays open. Without the permission, the
                // fragment requests it under code 1775, and onRequestPermissionsResult picks up
                // from there.
                if (PermissionChecker.hasPermission(Manifest.permission.RECORD_AUDIO)) {
                    if (CallsManager.isCallActive) {
                        Toast.makeText(getContext(), R.string.call_already_exist, Toast.LENGTH_SHORT).show();
                    } else {
                        dismiss();
                        startVoiceCall();
                    }
                } else {
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1775);
                }
            });

            View videoCallBtn = view.findViewById(R.id.miniprofile_video_call_btn);
            videoCallBtn.setOnClickListener(v -> {
                // Video calls need both RECORD_AUDIO and CAMERA. The request order sets the
                // grantResults indices that onRequestPermissionsResult checks under code 1777.
                if (PermissionChecker.hasPermission(Manifest.permission.RECORD_AUDIO)
                        && PermissionChecker.hasPermission(Manifest.permission.CAMERA)) {
                    if (CallsManager.isCallActive) {
                        Toast.makeText(getContext(), R.string.call_already_exist, Toast.LENGTH_SHORT).show();
                    } else {
                        dismiss();
                        startVideoCall();
                    }
                } else {
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, 1777);
                }
            });
        }
    }

    private void bindMenuButtons(View view) {
        if (user.isDrotrContact()) {
            View menuButton = view.findViewById(R.id.miniprofile_menu_icon);
            menuButton.setOnClickListener(v -> {
                // Each tap toggles the popup between shown and hidden.
                if (popupMenu != null) {
                    if (popupMenu.isShowing()) {
                        popupMenu.dismiss();
                    } else {
                        popupMenu.show();
                    }
                }
            });

            View infoButton = view.findViewById(R.id.miniprofile_info_icon);
            infoButton.setOnClickListener(v -> {
                if (user.isDrotrContact()) {
                    AnalyticsTracker.getInstance().sendEvent("contacts", "InformationAboutContact", "MiniProfileDialog" + (user.getState() == 0 ? "WithGlobalContacts" : ""));
                }
                dismiss();
                // The dialog is dismissed before the profile screen is started.
                ContactProfileActivity.start(getActivity(), user.getUserId());
            });
        }
    }

    private void startVoiceCall() {
        if (user.isDrotrContact()) {
            AnalyticsTracker.getInstance().sendEvent("call", "Call", "MiniProfileDialog" + (user.getState() == 0 ? "WithGlobalContacts" : ""));
        }
        // The call mode string "voice-webrtc" goes to CallActivity together with the user's
        // account and the user.
        Intent intent = CallActivity.createOutgoingIntent(getContext(), user.getAccount(), user, "voice-webrtc");
        startActivity(intent);
    }

    private void startVideoCall() {
        if (user.isDrotrContact()) {
            AnalyticsTracker.getInstance().sendEvent("call", "VideoCall", "MiniProfileDialog" + (user.getState() == 0 ? "WithGlobalContacts" : ""));
        }
        // Any one of the three camera features is enough. Otherwise the video call is refused with
        // a long toast. When reached from the permission result, the dialog has not been dismissed
        // and stays open behind the call.
        if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                || getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)
                || getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            getContext().startActivity(
                    CallActivity.createOutgoingIntent(getContext(), user.getAccount(), user, "video-webrtc"));
        } else {
            Toast.makeText(getContext(), String.format("", getString(R.string.error), getString(R.string.error_unsupported_video_calls_title)), Toast.LENGTH_LONG).show();
        }
    }

    private void setupPopupMenu(View view) {
        if (!user.isDrotrContact()) {
            return;
        }

        // Current user id from preferences. The menu actions capture it and put it into each
        // request they post.
        final String current_user = AppPreferences.getCurrentUser(DROTRApp.getAppContext());

        popupMenu = new ListPopupWindow(getContext());

        int width = (int) getResources().getDimension(R.dimen.popup_menu_w);

        popupMenu.setWidth(width);
        popupMenu.setHorizontalOffset((int) getResources().getDimension(R.dimen.popup_menu_horiz_offset));
        // An animation style of 0 shows and hides the popup without animation.
        popupMenu.setAnimationStyle(0);

        List<ActionItem> menuItems = buildMenuItems(current_user);
        // The adapter receives a callback that closes the popup.
        popupMenu.setAdapter(new ActionItemAdapter(menuItems, getContext(), () -> popupMenu.dismiss()));

        popupMenu.setAnchorView(view.findViewById(R.id.miniprofile_menu_icon));
        // As a modal popup it takes focus, and a tap outside closes it.
        popupMenu.setModal(true);

        popupMenu.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_popup_selector));
        popupMenu.setListSelector(getResources().getDrawable(R.drawable.list_popup_selector));
    }

    private void loadAvatar() {
        ImageLoader.getInstance().loadUserAvatar(user.getUserId(), userIcon);
    }

    /**
     * Entries follow the user's state. State 1 gives delete and block, state 2 gives unblock, and
     * state 0 gives add. Any other state gives an empty list. The state is one value, so only one
     * group appears.
     */
    private List<ActionItem> buildMenuItems(String current_user) {
        List<ActionItem> menuItems = new ArrayList<>();
        if (user.getState() == 1) {
            menuItems.add(new ActionItem(R.drawable.delete_on_action_sheet,
                    getString(R.string.delete_contact),
                    v -> deleteContact(current_user)));

            menuItems.add(new ActionItem(R.drawable.blocked,
                    getString(R.string.block_menu),
                    v -> blockContact(current_user)));
        }

        if (user.getState() == 2) {
            menuItems.add(new ActionItem(R.drawable.blocked,
                    getString(R.string.unblock_menu),
                    v -> unblockContact(current_user)));
        }

        // Only from drotr global users can be added
        if (user.getState() == 0) {
            menuItems.add(new ActionItem(R.drawable.inte,
                    getString(R.string.addItem),
                    v -> addContact(current_user)));
        }

        return menuItems;
    }

    /**
     * Adding takes effect at once, with no confirmation. The request is posted before the listener
     * hears of it, and then the profile closes.
     */
    private void addContact(String current_user) {
        AnalyticsTracker.getInstance().sendEvent("contacts", "Add Contact", "GlobalContactsListFragment");
        String userId = user.getUserId();
        EventBus.getDefault().post(new AddUserRequest(current_user, userId));
        if (listener != null) {
            listener.onContactAdded(user);
        }
        dismiss();
    }

    private void unblockContact(String current_user) {
        AnalyticsTracker.getInstance().sendEvent("contacts", "Unblock", "MiniProfileDialog");
        String userId = user.getUserId();
        // false in BlockUserRequest means unblock; blockContact posts true.
        EventBus.getDefault().post(new BlockUserRequest(current_user, userId, false));
        if (listener != null) {
            listener.onContactUnblocked(user);
        }
        dismiss();
    }

    private void blockContact(String current_user) {
        AnalyticsTracker.getInstance().sendEvent("contacts", "Block", "MiniProfileDialog");
        final String userId = user.getUserId();

        // Blocking waits for confirmation. Only OK posts the request, notifies the listener and
        // closes both dialogs. Cancel closes the confirmation and leaves the profile open.
        final NotificationDialog notificationDialog = NotificationDialog.Companion.newInstance(getString(R.string.block_person));
        notificationDialog.setOkClickListener(v -> {
            AnalyticsTracker.getInstance().sendEvent("contacts", "BlockContact", "PopupContactBlockConfirmation");
            EventBus.getDefault().post(new BlockUserRequest(current_user, userId, true));
            if (listener != null) {
                listener.onContactBlocked(user);
            }
            notificationDialog.dismiss();
            dismiss();
        });
        notificationDialog.setCancelClickListener(v -> {
            AnalyticsTracker.getInstance().sendEvent("contacts", "CancelBlockContact", "PopupContactBlockConfirmation");
            notificationDialog.dismiss();
        });
        // Shown on the child fragment manager, so the confirmation belongs to this dialog
        // fragment.
        notificationDialog.show(getChildFragmentManager(), null);
    }

    private void deleteContact(String current_user) {
        AnalyticsTracker.getInstance().sendEvent("contacts", "Deletecontact", "MiniProfileDialog");
        final String userId = user.getUserId();

        final NotificationDialog notificationDialog = NotificationDialog.Companion.newInstance(getString(R.string.delete_history));
        notificationDialog.setOkClickListener(v -> {
            AnalyticsTracker.getInstance().sendEvent("contacts", "DeleteContact", "PopupContactDeleteConfirmation");
            // Unlike block, delete notifies the listener before posting the DeleteUserRequest.
            if (listener != null) {
                listener.onContactDeleted(user);
            }
            EventBus.getDefault().post(new DeleteUserRequest(current_user, userId));
            notificationDialog.dismiss();
            dismiss();
        });
        notificationDialog.setCancelClickListener(v -> {
            AnalyticsTracker.getInstance().sendEvent("contacts", "CancelDeleteContact", "PopupContactDeleteConfirmation");
            notificationDialog.dismiss();
        });
        notificationDialog.show(getChildFragmentManager(), null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The codes match those passed to requestPermissions by the call buttons. grantResults can
        // be empty when the request is interrupted, so its length is checked before it is indexed.
        if (requestCode == 1775) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (CallsManager.isCallActive) {
                    Toast.makeText(getContext(), R.string.call_already_exist, Toast.LENGTH_SHORT).show();
                } else {
                    startVoiceCall();
                }
            } else {
                Toast.makeText(getContext(), R.string.no_permission_call, Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 1777) {
            // Both entries must be granted, in the order RECORD_AUDIO then CAMERA used in the
            // request.
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                if (CallsManager.isCallActive) {
                    Toast.makeText(getContext(), R.string.call_already_exist, Toast.LENGTH_SHORT).show();
                } else {
                    startVideoCall();
                }
            } else {
                Toast.makeText(getContext(), R.string.no_permission_call, Toast.LENGTH_LONG).show();
            }
        } else {
            // Codes not used by this dialog are passed to the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Delivered while registered, on the thread that posted the event, since no thread mode is
     * given. The progress bar is hidden even for a null response. Only a non-null response opens
     * its URL and closes the dialog.
     */
    @Subscribe
    public void giftLinkReceive(YouGiverLinkResponse response) {
        if(progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        if(response == null) return;

        YouGiverLinks.openLink(response.getUrl(), getContext());
        dismiss();
    }

    private int getLayoutResId(boolean isDrotrContact) {
        return isDrotrContact ? R.layout.mini_profile_drotr_dialog_layout : R.layout.mini_profile_contact_dialog_layout;
    }


    /**
     * Reports changes to the host. Add, block and unblock are reported after their request is
     * posted, and delete is reported before.
     */
    public interface ContactChangeListener {
        void onContactAdded(User user);

        void onContactDeleted(User user);

        void onContactBlocked(User user);

        void onContactUnblocked(User user);
    }
}
