/*
 * Builds the actions offered for one chat message, chosen by its numeric type: copy, send to
 * calendar, forward, share, translate and delete, in that order. Each add method checks the type
 * and appends an ActionItem whose click handler runs the action, logs an analytics event for some
 * types and mostly dismisses this sheet. Deleting opens a second confirmation: DeleteConfirmDialog
 * for types 2, 5, 7 and 8, ConfirmActionDialog otherwise. Confirming there posts a
 * DeleteChatMessage on the default EventBus. Translation is handed to the TranslateCallback given
 * at construction.
 */
package com.jalranex.droidtranslator.presentation.ui.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.AbstractMessage;
import com.jalranex.droidtranslator.model.ActionItem;
import com.jalranex.droidtranslator.model.CallMessage;
import com.jalranex.droidtranslator.model.FileMessage;
import com.jalranex.droidtranslator.model.LocationMessage;
import com.jalranex.droidtranslator.model.NotificationMessage;
import com.jalranex.droidtranslator.model.StickerMessage;
import com.jalranex.droidtranslator.model.TextMessage;
import com.jalranex.droidtranslator.model.events.messaging.DeleteChatMessage;
import com.jalranex.droidtranslator.presentation.ui.activities.SelectContactsActivity;
import com.jalranex.droidtranslator.util.AnalyticsTracker;
import com.jalranex.droidtranslator.util.AppUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * @see ConfirmActionDialog
 */

public class MessageActionsDialog extends ChatActionDialog {

    /**
     * Receives the message when the translate action is tapped; it is only used for type 22.
     */
    public interface TranslateCallback {
        void onTranslate(AbstractMessage message);
    }
    /**
     * Invoked without a null check, so callers showing a type 22 message must pass a non-null
     * callback.
     */
    private TranslateCallback translateListener;

    public MessageActionsDialog(Context context, String optionalText, AbstractMessage message,
                                TranslateCallback translateListener) {
        super(context, optionalText, message);
        this.translateListener=translateListener;
    }


    /**
     * Each add method may append nothing, so the list holds from zero to six items. A type 1
     * message gets copy, forward, share and delete, plus calendar when getTitle2 is not null. Type
     * 22 gets calendar (same condition), translate and delete, and type 9 gets none.
     */
    @Override
    public List<ActionItem> getActionItems() {
        List<ActionItem> list=new ArrayList<>();
        addCopyAction(list);
        addCalendarAction(list);
        addForwardAction(list);
        addShareAction(list);
        addTranslateAction(list);
        addDeleteAction(list);
        return list;
    }

    private void addCopyAction(List<ActionItem> list) {
        // Only types 1 and 4 get a copy item.
        if (getMessage()!=null && getMessage().getType()!=9) {
            if (getMessage().getType() == 1 || getMessage().getType() == 4) {

                ActionItem copyAction = new ActionItem(R.drawable.copy, getContext().getString(R.string.chat_action_copy), v -> {
                    // The message is read again at click time, and the handler does nothing if it
                    // has become null.
                    if (getMessage() != null) {
                        if (getMessage().getType() == 1 || getMessage().getType() == 4) {
                            AnalyticsTracker.getInstance().sendEvent("chat", "CopyMessage", "ActionsWithMessage");
                        }
                        ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        if (cm != null) {
                            // Incoming messages copy their translated text and outgoing ones their
                            // original text.
                            ClipData clipData = ClipData.newPlainText("Message", getMessage().getDirection() == AbstractMessage.Direction.Incoming ? getMessage().getTranslatedText() : getMessage().getOriginalText());
                            cm.setPrimaryClip(clipData);

                            // The sheet closes and the toast appears only when the clipboard
                            // service was obtained; otherwise the tap has no visible effect.
                            dismiss();
                            Toast.makeText(getContext(), R.string.added_to_clipboard, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                list.add(copyAction);
            }
        }
    }
    private void addCalendarAction(List<ActionItem> list) {
        // Needs a non-null getTitle2 as well as type 1, 4 or 22, since the event title begins with
        // it.
        if (getMessage()!=null && getTitle2()!=null) {
            if (getMessage().getType() == 1 || getMessage().getType() == 4||getMessage().getType() == 22) {
                ActionItem forwardAction = new ActionItem(R.drawable.ic_send_to_calendar, getContext().getString(R.string.send_to_calendar), v -> {
                    AnalyticsTracker.getInstance().sendEvent("chat", "SendCalendarMessage", "ActionsWithMessage");
                    String title="";
                    // Types 1 and 4 use the translated text when present, else the original text.
                    // Type 22 is cast to NotificationMessage and uses its translated title unless
                    // that is empty, else its plain title. Either way the title is getTitle2, a
                    // newline, then that text.
                    if(getMessage().getType()!=22){
                        String text=getMessage().getTranslatedText()!=null? getMessage().getTranslatedText():getMessage().getOriginalText();
                        title=getTitle2()+"\n"+text;
                    }else {
                        if (!TextUtils.isEmpty(((NotificationMessage)getMessage()).getTranslatedTitle()))
                            title=getTitle2()+"\n"+((NotificationMessage)getMessage()).getTranslatedTitle();
                        else
                            title=getTitle2()+"\n"+((NotificationMessage)getMessage()).getTitle();
                    }
                    String desc=getContext().getString(R.string.generated_by_drotr);
                    Calendar cal = Calendar.getInstance();
                    // The event starts now and ends 3,600,000 ms (one hour) later; this handler
                    // does not dismiss the sheet.
                    AppUtils.addCalendarEvent(getContext(), title,desc, cal.getTimeInMillis(), cal.getTimeInMillis()+3600000);
                });
                list.add(forwardAction);
            }
        }
    }

    private void addShareAction(List<ActionItem> list) {
        // Excludes types 3, 6, 9, 17, 18, 20 and 22. Of the types allowed, only 1, 4, 2, 5, 7, 8,
        // 10 and 11 start a share; any other type just closes the sheet.
        if (getMessage() != null && getMessage().getType() != 3 &&
                getMessage().getType() != 6&&
                getMessage().getType() != 17 &&
                getMessage().getType() != 18 &&
                getMessage().getType() != 20 &&
                getMessage().getType() != 9&&
                getMessage().getType() != 22) {
            ActionItem shareAction = new ActionItem(R.drawable.share_this_contact, getContext().getString(R.string.chat_action_share), v -> {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                if (getMessage().getType() == 1 || getMessage().getType() == 4) {
                    AnalyticsTracker.getInstance().sendEvent("chat", "ShareMessage", "ActionsWithMessage");
                    sharingIntent.setType("text/plain");
                    // Chooses text by the same incoming and outgoing rule as the copy action.
                    String shareBody = getMessage().getDirection() == AbstractMessage.Direction.Incoming ? getMessage().getTranslatedText() : getMessage().getOriginalText();
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                    getContext().startActivity(Intent.createChooser(sharingIntent, getContext().getString(R.string.chooser_title_share_message)));
                } else {
                    if (getMessage().getType() == 2 || getMessage().getType() == 5) {
                        AnalyticsTracker.getInstance().sendEvent("chat", "ShareMedia",
                                "ActionsWithMedia");
                        sharingIntent.setType("application/pdf");
                        Uri uri=null;
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                            // The authority string must match the FileProvider declared for the
                            // app, or getUriForFile fails.
                            uri = FileProvider.getUriForFile(getContext(),
                                    "com.jalranex.droidtranslator.provider",
                                    new File(((FileMessage)getMessage()).getFilePath()));
                            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            uri = Uri.parse("file://" + ((FileMessage)getMessage()).getFilePath());
                        }
                        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        getContext().startActivity(Intent.createChooser(sharingIntent, getContext().getString(R.string.chooser_title_share_file)));
                    } else {
                        // Types 7 and 8 are shared the same way as image/jpeg, but without an
                        // analytics event.
                        if (getMessage().getType() == 7 || getMessage().getType() == 8) {
                            sharingIntent.setType("image/jpeg");
                            Uri uri=null;
                            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                                uri = FileProvider.getUriForFile(getContext(), "com.jalranex.droidtranslator.provider", new File(((FileMessage)getMessage()).getFilePath()));
                                sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } else {
                                uri = Uri.parse("file://" + ((FileMessage)getMessage()).getFilePath());
                            }
                            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            getContext().startActivity(Intent.createChooser(sharingIntent, getContext().getString(R.string.chooser_title_share_image)));

                        } else {
                            if (getMessage().getType() == 10 || getMessage().getType() == 11) {
                                AnalyticsTracker.getInstance().sendEvent("chat", "ShareLocation",
                                        "ActionsWithLocation");
                                LocationMessage location = (LocationMessage) getMessage();
                                // Location types open a Street View URI at the message's latitude
                                // and longitude directly in the package set on the intent, instead
                                // of a chooser.
                                Uri gmmIntentUri = Uri.parse("google.streetview:cbll=" + location.getLatitude() + "," + location.getLongitude());
                                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                mapIntent.setPackage("com.google.android.apps.maps");
                                getContext().startActivity(mapIntent);
                            }
                        }
                    }
                }

                // Runs after every branch, including types with no matching share case.
                dismiss();
            });
            list.add(shareAction);
        }
    }

    private void addDeleteAction(List<ActionItem> list) {
        // Every type except 9 gets a delete item.
        if (getMessage()!= null && getMessage().getType() != 9) {
            ActionItem deleteAction = new ActionItem(R.drawable.delete_on_action_sheet, getContext().getString(R.string.chat_action_delete_from_my_device_only), v -> {
                // Types 2, 5, 7 and 8 go to the dialog with device-deletion toggles. Every other
                // type gets the plain confirmation, after a type-specific analytics event for
                // sticker, call, text and location messages.
                if (getMessage().getType() == 2 || getMessage().getType() == 5 ||getMessage().getType() ==8||getMessage().getType() ==7) {
                    if(getMessage().getType() ==7||getMessage().getType() ==8)
                        AnalyticsTracker.getInstance().sendEvent("chat", "DeletePicture", "ChoosePicture");

                    setupViews();
                } else {
                    if(getMessage() instanceof StickerMessage)
                        AnalyticsTracker.getInstance().sendEvent("chat", "DeleteForMyselfSticker", "ActionsWithSticker");
                    else if(getMessage() instanceof CallMessage)
                        AnalyticsTracker.getInstance().sendEvent("call", "DeleteForMyselfCall", "ActionsWithCall");
                    else if(getMessage() instanceof TextMessage)
                        AnalyticsTracker.getInstance().sendEvent("chat", "DeleteForMyselfMessage", "ActionsWithMessage");
                    else if(getMessage() instanceof LocationMessage)
                        AnalyticsTracker.getInstance().sendEvent("chat", "DeleteForMyselfLocation", "ActionsWithLocation");
                    showDeleteMessageConfirm();
                }

            });

            list.add(deleteAction);
        }
    }

    /**
     * Replaces this sheet with a DeleteConfirmDialog. Its confirm handler logs one analytics event
     * always and one more for each toggle that is on, then posts the deletion with the device
     * choice.
     */
    private void setupViews() {
        DeleteConfirmDialog deleteConfirmDialog = new DeleteConfirmDialog(getContext(), getContext().getString(R.string.are_you_sure_want_delete_this_message), getContext().getString(R.string.delete));
        // Final alias so the anonymous listener can dismiss the dialog it belongs to.
        final DeleteConfirmDialog dialog=deleteConfirmDialog;
        deleteConfirmDialog.setListener(new DeleteConfirmDialog.DeleteListener() {
            @Override
            public void onConfirm(boolean deleteFromDevice, boolean rememberChoise) {
                AnalyticsTracker.getInstance().sendEvent("chat", "DeleteFromChatFile", "DeleteActionsWithFile");
                if(deleteFromDevice)
                    AnalyticsTracker.getInstance().sendEvent("chat", "DeleteFromThisDiviceFile", "DeleteActionsWithFile");
                if(rememberChoise)
                    AnalyticsTracker.getInstance().sendEvent("chat", "RememberMyChoiceFile", "DeleteActionsWithFile");
                if (getMessage() != null) {
                    EventBus.getDefault().post(new DeleteChatMessage(getMessage(), deleteFromDevice));
                }
                dialog.dismiss();
            }

            @Override
            public void onDecline() {
                dialog.dismiss();
            }
        });
        // This sheet is dismissed first, so only the confirmation stays on screen.
        dismiss();
        deleteConfirmDialog.show();
    }

    /**
     * Same flow for messages without files, but the deletion is always posted with
     * deleteFromDevice false and no toggles are shown.
     */
    private void showDeleteMessageConfirm() {
        ConfirmActionDialog confirmActionDialog = new ConfirmActionDialog(getContext(), getContext().getString(R.string.are_you_sure_want_delete_this_message), getContext().getString(R.string.delete));
        final ConfirmActionDialog dialog=confirmActionDialog;
        confirmActionDialog.setListener(new ConfirmActionDialog.ConfirmActionListener() {
            @Override
            public void onConfirm() {
                if (getMessage() != null) {
                    EventBus.getDefault().post(new DeleteChatMessage(getMessage(), false));
                }
                dialog.dismiss();
            }
            @Override
            public void onDecline() {
                dialog.dismiss();
            }
        });
        dismiss();
        confirmActionDialog.show();
    }

    private void addForwardAction(List<ActionItem> list) {
        // Forward is offered for every type except 3, 6, 9, 20 and 22, so stickers (17, 18) can be
        // forwarded even though they cannot be shared.
        if (getMessage()!=null && getMessage().getType()!=3 && getMessage().getType()!=6 && getMessage().getType()!=9 && getMessage().getType()!=20 &&getMessage().getType()!=22) {
            ActionItem forwardAction = new ActionItem(R.drawable.forward_icon_blue, getContext().getString(R.string.chat_action_forward), v -> {

                if(getMessage().getType() == 17 ||getMessage().getType() == 18){
                    AnalyticsTracker.getInstance().sendEvent("chat", "ForwardSticker",
                            "ActionsWithSticker");
                }
                else if(getMessage().getType() == 1 || getMessage().getType() == 4){
                    AnalyticsTracker.getInstance().sendEvent("chat", "ForwardMessage",
                            "ActionsWithMessage");
                }
                else if(getMessage().getType() == 2 || getMessage().getType() == 5){
                    AnalyticsTracker.getInstance().sendEvent("chat", "ForwardMedia",
                            "ActionsWithMedia");
                }
                else if(getMessage().getType() == 10 || getMessage().getType() == 11){
                    AnalyticsTracker.getInstance().sendEvent("chat", "ForwardLocation",
                            "ActionsWithLocation");
                }
                // Forwarding goes by packet id: a one-element list with it is passed to
                // SelectContactsActivity.newMessagesIntent.
                ArrayList<String> messageIds = new ArrayList<String>();
                messageIds.add(getMessage().getPacketId());
                Intent selectContactsIntent = SelectContactsActivity.newMessagesIntent(getContext(),messageIds);
                getContext().startActivity(selectContactsIntent);
                dismiss();
            });

            list.add(forwardAction);
        }

    }
    private void addTranslateAction(List<ActionItem> list) {
        // Only type 22 gets a translate item, and the translation itself is left to
        // translateListener.
        if (getMessage()!=null && getMessage().getType()==22) {
            ActionItem forwardAction = new ActionItem(R.drawable.ic_translate, getContext()
                    .getString(R.string.translate), v -> {
                translateListener.onTranslate(getMessage());
                dismiss();
            });
            list.add(forwardAction);
        }
    }

}
