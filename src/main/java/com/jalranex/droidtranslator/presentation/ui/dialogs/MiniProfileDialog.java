package com.jalranex.droidtranslator.presentation.ui.dialogs;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.h;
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

import org.greenrobot.eventbus.c;
import org.greenrobot.eventbus.l;

public class MiniProfileDialog extends h {

    private static final String TAG = "TAG_" + MiniProfileDialog.class.getSimpleName();

    private ImageView userIcon;
    private ListPopupWindow popupMenu;
    private User user;
    private ContactChangeListener listener;
    private ProgressBar progressBar;

    public static MiniProfileDialog newInstance(User user) {
        MiniProfileDialog frag = new MiniProfileDialog();
        Bundle args = new Bundle();
        args.putParcelable("user", user);
        frag.g(args);
        return frag;
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        c.a().a(this);
        if (d() != null && d().getWindow() != null) {
            d().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            d().requestWindowFeature(Window.FEATURE_NO_TITLE);
            d().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            a(2, android.R.style.Theme);
        }
    }

    @Override
    public void i() {
        c.a().c(this);
        super.i();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        Bundle bundle = n();
        if (bundle != null) {
            user = bundle.getParcelable("user");
            if (user == null) {
                b();
                return null;
            }
        } else {
            b();
            return null;
        }

        final View view = inflater.inflate(getLayoutResId(user.isDrotrContact()), container);

        TextView userName = view.findViewById(R.id.miniprofile_user_name_tv);
        userName.setText(user.getName());

        userIcon = view.findViewById(R.id.miniprofile_user_icon);
        progressBar = view.findViewById(R.id.progress);
        loadAvatar();

        bindGiftButton(view);

        bindMenuButtons(view);

        bindMessageButtons(view);

        bindInviteButton(view);

        setupPopupMenu(view);

        d().setCanceledOnTouchOutside(true);

        view.findViewById(R.id.fragment_root).setOnClickListener(v -> b());
        return view;
    }

    public void setListener(ContactChangeListener listener) {
        this.listener = listener;
    }

    private void bindGiftButton(View view) {
        view.findViewById(R.id.miniprofile_send_gift_btn).setOnClickListener(v -> {
            AnalyticsTracker.getInstance().sendEvent("gift", "Sentgift", "MiniProfileDialog" + (user.isDrotrContact() && user.getState() == 0 ? "WithGlobalContacts" : ""));

            showComingSoon();
            b();
        });
    }

    private void showComingSoon() {
        LoginConfirmDialog sceneLipSyncingDialog = new LoginConfirmDialog(p(), R.string.cancel, a(R.string.coming_soon));
        sceneLipSyncingDialog.setConfirmListener(v1 -> sceneLipSyncingDialog.dismiss());

        sceneLipSyncingDialog.show();
    }

    private void bindInviteButton(View view) {
        if (!user.isDrotrContact()) {
            View sendInvitationBtn = view.findViewById(R.id.miniprofile_invite_btn);
            sendInvitationBtn.setOnClickListener(v -> {
                AnalyticsTracker.getInstance().sendEvent("contacts", "InviteDROTR", "MiniProfileDialog");
                c.a().d(new RecommendApp());

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_SUBJECT, s().getText(R.string.recommend_subject));
                intent.putExtra(Intent.EXTRA_TEXT, s().getText(R.string.recommend_body));
                intent.setType("text/plain");
                a(Intent.createChooser(intent, ""));
                b();
            });
        }
    }

    private void bindMessageButtons(View view) {
        if (user.isDrotrContact()) {
            View sendMessageBtn = view.findViewById(R.id.miniprofile_send_message_btn);
            sendMessageBtn.setOnClickListener(v -> {
                if (user.isDrotrContact()) {
                    AnalyticsTracker.getInstance().sendEvent("chat", "Chat", "MiniProfileDialog" + (user.getState() == 0 ? "WithGlobalContacts" : ""));
                }
                b();
                ChatActivity.start(r(), user.getAccount(), user.getUserId());
            });

            View voiceCallBtn = view.findViewById(R.id.miniprofile_call_btn);
            voiceCallBtn.setOnClickListener(v -> {
                if (PermissionChecker.hasPermission(Manifest.permission.RECORD_AUDIO)) {
                    if (CallsManager.isCallActive) {
                        Toast.makeText(p(), R.string.call_already_exist, Toast.LENGTH_SHORT).show();
                    } else {
                        b();
                        startVoiceCall();
                    }
                } else {
                    a(new String[]{Manifest.permission.RECORD_AUDIO}, 1775);
                }
            });

            View videoCallBtn = view.findViewById(R.id.miniprofile_video_call_btn);
            videoCallBtn.setOnClickListener(v -> {
                if (PermissionChecker.hasPermission(Manifest.permission.RECORD_AUDIO)
                        && PermissionChecker.hasPermission(Manifest.permission.CAMERA)) {
                    if (CallsManager.isCallActive) {
                        Toast.makeText(p(), R.string.call_already_exist, Toast.LENGTH_SHORT).show();
                    } else {
                        b();
                        startVideoCall();
                    }
                } else {
                    a(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, 1777);
                }
            });
        }
    }

    private void bindMenuButtons(View view) {
        if (user.isDrotrContact()) {
            View menuButton = view.findViewById(R.id.miniprofile_menu_icon);
            menuButton.setOnClickListener(v -> {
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
                b();
                ContactProfileActivity.start(r(), user.getUserId());
            });
        }
    }

    private void startVoiceCall() {
        if (user.isDrotrContact()) {
            AnalyticsTracker.getInstance().sendEvent("call", "Call", "MiniProfileDialog" + (user.getState() == 0 ? "WithGlobalContacts" : ""));
        }
        Intent intent = CallActivity.createOutgoingIntent(p(), user.getAccount(), user, "voice-webrtc");
        a(intent);
    }

    private void startVideoCall() {
        if (user.isDrotrContact()) {
            AnalyticsTracker.getInstance().sendEvent("call", "VideoCall", "MiniProfileDialog" + (user.getState() == 0 ? "WithGlobalContacts" : ""));
        }
        if (p().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                || p().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)
                || p().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            p().startActivity(
                    CallActivity.createOutgoingIntent(p(), user.getAccount(), user, "video-webrtc"));
        } else {
            Toast.makeText(p(), String.format("", a(R.string.error), a(R.string.error_unsupported_video_calls_title)), Toast.LENGTH_LONG).show();
        }
    }

    private void setupPopupMenu(View view) {
        if (!user.isDrotrContact()) {
            return;
        }

        final String current_user = AppPreferences.getCurrentUser(DROTRApp.getAppContext());

        popupMenu = new ListPopupWindow(p());

        int width = (int) s().getDimension(R.dimen.popup_menu_w);

        popupMenu.setWidth(width);
        popupMenu.setHorizontalOffset((int) s().getDimension(R.dimen.popup_menu_horiz_offset));
        popupMenu.setAnimationStyle(0);

        List<ActionItem> menuItems = buildMenuItems(current_user);
        popupMenu.setAdapter(new ActionItemAdapter(menuItems, p(), () -> popupMenu.dismiss()));

        popupMenu.setAnchorView(view.findViewById(R.id.miniprofile_menu_icon));
        popupMenu.setModal(true);

        popupMenu.setBackgroundDrawable(s().getDrawable(R.drawable.list_popup_selector));
        popupMenu.setListSelector(s().getDrawable(R.drawable.list_popup_selector));
    }

    private void loadAvatar() {
        ImageLoader.getInstance().loadUserAvatar(user.getUserId(), userIcon);
    }

    private List<ActionItem> buildMenuItems(String current_user) {
        List<ActionItem> menuItems = new ArrayList<>();
        if (user.getState() == 1) {
            menuItems.add(new ActionItem(R.drawable.delete_on_action_sheet,
                    a(R.string.delete_contact),
                    v -> deleteContact(current_user)));

            menuItems.add(new ActionItem(R.drawable.blocked,
                    a(R.string.block_menu),
                    v -> blockContact(current_user)));
        }

        if (user.getState() == 2) {
            menuItems.add(new ActionItem(R.drawable.blocked,
                    a(R.string.unblock_menu),
                    v -> unblockContact(current_user)));
        }

        // Only from drotr global users can be added
        if (user.getState() == 0) {
            menuItems.add(new ActionItem(R.drawable.inte,
                    a(R.string.addItem),
                    v -> addContact(current_user)));
        }

        return menuItems;
    }

    private void addContact(String current_user) {
        AnalyticsTracker.getInstance().sendEvent("contacts", "Add Contact", "GlobalContactsListFragment");
        String userId = user.getUserId();
        c.a().d(new AddUserRequest(current_user, userId));
        if (listener != null) {
            listener.onContactAdded(user);
        }
        b();
    }

    private void unblockContact(String current_user) {
        AnalyticsTracker.getInstance().sendEvent("contacts", "Unblock", "MiniProfileDialog");
        String userId = user.getUserId();
        c.a().d(new BlockUserRequest(current_user, userId, false));
        if (listener != null) {
            listener.onContactUnblocked(user);
        }
        b();
    }

    private void blockContact(String current_user) {
        AnalyticsTracker.getInstance().sendEvent("contacts", "Block", "MiniProfileDialog");
        final String userId = user.getUserId();

        final NotificationDialog notificationDialog = NotificationDialog.Companion.newInstance(a(R.string.block_person));
        notificationDialog.setOkClickListener(v -> {
            AnalyticsTracker.getInstance().sendEvent("contacts", "BlockContact", "PopupContactBlockConfirmation");
            c.a().d(new BlockUserRequest(current_user, userId, true));
            if (listener != null) {
                listener.onContactBlocked(user);
            }
            notificationDialog.b();
            b();
        });
        notificationDialog.setCancelClickListener(v -> {
            AnalyticsTracker.getInstance().sendEvent("contacts", "CancelBlockContact", "PopupContactBlockConfirmation");
            notificationDialog.b();
        });
        notificationDialog.a(u(), null);
    }

    private void deleteContact(String current_user) {
        AnalyticsTracker.getInstance().sendEvent("contacts", "Deletecontact", "MiniProfileDialog");
        final String userId = user.getUserId();

        final NotificationDialog notificationDialog = NotificationDialog.Companion.newInstance(a(R.string.delete_history));
        notificationDialog.setOkClickListener(v -> {
            AnalyticsTracker.getInstance().sendEvent("contacts", "DeleteContact", "PopupContactDeleteConfirmation");
            if (listener != null) {
                listener.onContactDeleted(user);
            }
            c.a().d(new DeleteUserRequest(current_user, userId));
            notificationDialog.b();
            b();
        });
        notificationDialog.setCancelClickListener(v -> {
            AnalyticsTracker.getInstance().sendEvent("contacts", "CancelDeleteContact", "PopupContactDeleteConfirmation");
            notificationDialog.b();
        });
        notificationDialog.a(u(), null);
    }

    @Override
    public void a(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1775) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (CallsManager.isCallActive) {
                    Toast.makeText(p(), R.string.call_already_exist, Toast.LENGTH_SHORT).show();
                } else {
                    startVoiceCall();
                }
            } else {
                Toast.makeText(p(), R.string.no_permission_call, Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 1777) {
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                if (CallsManager.isCallActive) {
                    Toast.makeText(p(), R.string.call_already_exist, Toast.LENGTH_SHORT).show();
                } else {
                    startVideoCall();
                }
            } else {
                Toast.makeText(p(), R.string.no_permission_call, Toast.LENGTH_LONG).show();
            }
        } else {
            super.a(requestCode, permissions, grantResults);
        }
    }

    @l
    public void giftLinkReceive(YouGiverLinkResponse response) {
        if(progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        if(response == null) return;

        YouGiverLinks.openLink(response.getUrl(), p());
        b();
    }

    private int getLayoutResId(boolean isDrotrContact) {
        return isDrotrContact ? R.layout.mini_profile_drotr_dialog_layout : R.layout.mini_profile_contact_dialog_layout;
    }


    public interface ContactChangeListener {
        void onContactAdded(User user);

        void onContactDeleted(User user);

        void onContactBlocked(User user);

        void onContactUnblocked(User user);
    }
}
