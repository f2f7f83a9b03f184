/*
 * Fills one row of the chat list from a DialogsModel: the title, a country flag or a group/service
 * label, the avatar with a presence badge, the time of the last message, an unread counter or
 * delivery-state icon, and a one-line preview of the last message or the pending draft. bind
 * stores the model in the dialog field, and the private update and show methods read it from
 * there, so they may only run after bind. updateLastMessage picks one show method by the last
 * message's numeric type, and most of those first check hasPendingDraft and show the draft
 * instead. Text colours are fixed once in the constructor from the isRead flag.
 */
package com.jalranex.droidtranslator.presentation.ui.chat;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.jalranex.droidtranslator.DROTRApp;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.AbstractMessage;
import com.jalranex.droidtranslator.model.CallMessage;
import com.jalranex.droidtranslator.model.DialogsModel;
import com.jalranex.droidtranslator.model.NotificationMessage;
import com.jalranex.droidtranslator.presentation.ui.controls.FlagTransformation;
import com.jalranex.droidtranslator.presentation.ui.controls.emoji.EmojiManager;
import com.jalranex.droidtranslator.util.ImageLoader;
import com.jalranex.droidtranslator.util.MessageStatusHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DialogViewHolder extends SelectableViewHolder<DialogsModel> {
    private final ImageView countryImage;
    private final TextView timeAndCountry;
    private final TextView receivedTime;
    private final ImageView userIcon;
    private final ImageView userState;
    private final ImageView senderIcon;
    private final TextView userName;
    final View divider;
    private final TextView lastMessage;
    private final ImageView messageState;
    private final TextView counter;
    private View.OnLongClickListener longClickListener;
    /**
     * Model of the row currently bound, replaced on each bind and read by the private helpers
     * rather than passed to them.
     */
    private DialogsModel dialog;

    /**
     * isRead chooses the colour set for the four text views once; rebinding never changes these
     * colours. isRead is a Boolean that is unboxed in the if, so a null value throws a
     * NullPointerException.
     */
    public DialogViewHolder(View itemView, Boolean isRead) {
        super(itemView);
        countryImage = itemView.findViewById(R.id.history_item_country_image);
        timeAndCountry = itemView.findViewById(R.id.history_item_time_and_country);
        receivedTime = itemView.findViewById(R.id.history_item_received_time);
        userIcon = itemView.findViewById(R.id.history_item_user_icon);
        userState = itemView.findViewById(R.id.history_item_user_state);
        senderIcon = itemView.findViewById(R.id.history_item_sender_icon);
        userName = itemView.findViewById(R.id.history_item_user_name);
        lastMessage = itemView.findViewById(R.id.history_item_last_message);
        messageState = itemView.findViewById(R.id.history_item_message_state);
        counter = itemView.findViewById(R.id.history_item_counter);
        divider = itemView.findViewById(R.id.divider);
        if(isRead){
            receivedTime.setTextColor(Color.parseColor("#959dc5"));
            timeAndCountry.setTextColor(Color.parseColor("#959dc5"));
            userName.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.chat_read_color));
            lastMessage.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.chat_read_color));
        }else{
            receivedTime.setTextColor(Color.parseColor("#B3FFFFFF"));
            timeAndCountry.setTextColor(Color.parseColor("#B3FFFFFF"));
            userName.setTextColor(Color.WHITE);
            lastMessage.setTextColor(Color.WHITE);
        }
    }

    /**
     * The listener is only attached to itemView inside bind, so it must be set before bind to take
     * effect for that row.
     */
    public void setLongClickListener(View.OnLongClickListener listener){
        this.longClickListener = listener;
    }

    @Override
    public void bind(DialogsModel dialogsModel, boolean isLastRow) {
        dialog = dialogsModel;
        // INVISIBLE rather than GONE keeps the divider's layout space, so the last row keeps the
        // same height as the others.
        divider.setVisibility(isLastRow? View.INVISIBLE: View.VISIBLE);

        if(longClickListener != null)
            itemView.setOnLongClickListener(longClickListener);

        // updateHeader writes the upper-cased locale into timeAndCountry. The group and service
        // branches below then overwrite that text, and only the default branch keeps it.
        updateHeader();
        userName.setText(dialog.getTitle());

        if(dialog.isGroupChat()){
            countryImage.setVisibility(View.VISIBLE);
            // Cancels any flag load still pending from an earlier bind of this recycled view, so a
            // late Picasso result cannot replace the group icon.
            Picasso.get().cancelRequest(countryImage);
            Drawable groupIcon = VectorDrawableCompat.create(itemView.getResources(), R.drawable.ic_group_chat_small, null);
            countryImage.setImageDrawable(groupIcon);
            timeAndCountry.setText("Group chat");
        }else if(dialog.isService()){
            countryImage.setVisibility(View.GONE);
            timeAndCountry.setText("Service");
        } else{
            countryImage.setVisibility(View.VISIBLE);
            // loadCountryFlag hides the image again when the country is null or empty.
            loadCountryFlag(dialog.getCountry());
        }

        updateAvatar();
        updateLastMessage();
    }

    private void updateAvatar() {
        if (dialog.isGroupChat()){
           ImageLoader.getInstance().loadChatAvatar(dialog.getPeerId(),userIcon);
           userState.setVisibility(View.GONE);
        }
        else
            updateStatus();
    }

    /**
     * Sets the counter or state icon first, then the preview text. With no last message, a group
     * shows the empty_group text and any other dialog shows no_messages. In both cases a non-empty
     * draft wins regardless of the unread count, unlike hasPendingDraft. getDraftMsg must not
     * return null here.
     */
    private void updateLastMessage(){
        String draft = dialog.getDraftMsg();

        if (dialog.isGroupChat() && dialog.getLastMessage() == null){
            counter.setVisibility(View.GONE);
            messageState.setVisibility(View.GONE);

            if (!draft.isEmpty()){
                showDraft(draft);
            }
            else {
                lastMessage.setText(R.string.empty_group);
            }

            senderIcon.setVisibility(View.GONE);
            return;
        }

        if (dialog.getLastMessage() == null) {
            counter.setVisibility(View.GONE);
            messageState.setVisibility(View.GONE);

            if (!draft.isEmpty()){
                showDraft(draft);
            }
            else {
                lastMessage.setText(R.string.no_messages);
            }

            senderIcon.setVisibility(View.GONE);
            return;
        }

        int msgType = dialog.getLastMessage().getType();

        // The unread counter takes precedence over the state icon, except for type 16, which never
        // shows a counter. For example, 3 unread messages show "3", formatted with the default
        // locale's digits.
        if (dialog.getUnDisplayedMessages() > 0 && msgType != 16) {
            counter.setVisibility(View.VISIBLE);
            messageState.setVisibility(View.GONE);
            counter.setText(String.format(Locale.getDefault(), "%d", dialog.getUnDisplayedMessages()));
        }
        else {
            counter.setVisibility(View.GONE);
            // An incoming last message gets no icon. An outgoing one goes through
            // updateMessageState, which hides the icon again for type 16.
            if (dialog.getLastMessage().getDirection() == AbstractMessage.Direction.Incoming)
                messageState.setVisibility(View.GONE);
            else {
                messageState.setVisibility(View.VISIBLE);
                updateMessageState(dialog.getLastMessage());
            }
        }

        // Each group of type codes maps to one show method. A type not listed here falls to the
        // final else, which blanks the preview and hides both icons.
        if (msgType == 1
                || msgType == 4
                || msgType == 16
                || msgType == 20){
            showMessageText();
        }
        else if (msgType == 22) {
            showNotification();
        }
        else if (msgType == 2
                || msgType == 5
                || msgType == 7
                || msgType == 8) {
            showFile();
        }
        else if (msgType == 3
                    || msgType == 6){
            showCallMessage();
        }
        else if (msgType == 17
                    || msgType == 18){
            showSticker();
        }

        else if (msgType == 10
                || msgType == 11){
            showTranslation();
        }

        else if (msgType == 23
                || msgType == 24){
            showContact();
        }
        else if (msgType == 19){
            if (hasPendingDraft()){
                showDraft(dialog.getDraftMsg());
            }
            else{
                messageState.setVisibility(View.GONE);
                senderIcon.setVisibility(View.GONE);
                // The original text "none" selects the leave string, and any other text selects
                // the join string, so getOriginalText must not be null for type 19.
                if (dialog.getLastMessage().getOriginalText().equals("none")){
                    lastMessage.setText(R.string.msg_user_leave_from_group);
                }
                else{
                    lastMessage.setText(R.string.msg_user_join_group);
                }
            }
        }
        else{
            messageState.setVisibility(View.GONE);
            lastMessage.setText("");
            senderIcon.setVisibility(View.GONE);
        }
    }

    /**
     * The lint suppression covers String.format without an explicit locale below; the two-digit
     * pattern is used only for the duration.
     */
    @SuppressLint("DefaultLocale")
    private void showCallMessage() {
        if (hasPendingDraft()){
            showDraft(dialog.getDraftMsg());
        }
        else{
            senderIcon.setVisibility(View.VISIBLE);
            messageState.setVisibility(View.GONE);

            if (dialog.getLastMessage().getDirection() == AbstractMessage.Direction.Incoming) {
                // For an incoming call, Calling and Missed are both shown as missed, Rejected has
                // its own text, and every other state is shown as a completed call with its
                // duration.
                if (dialog.getLastMessage().getState() == CallMessage.CallState.Calling.value() ||
                        dialog.getLastMessage().getState() == CallMessage.CallState.Missed.value()) {
                    senderIcon.setImageResource(R.drawable.missed_call_1);
                    lastMessage.setText(R.string.missed_call);
                }
                else if (dialog.getLastMessage().getState() == CallMessage.CallState.Rejected.value()) {
                    senderIcon.setImageResource(R.drawable.missed_call_1);
                    lastMessage.setText(R.string.rejected_call);
                }
                else{
                    senderIcon.setImageResource(R.drawable.calls_enabled);
                    // The cast assumes that a last message of type 3 or 6 is a CallMessage.
                    // Duration is in seconds split into minutes and seconds: 125 gives " (02:05)",
                    // and 3725 gives " (62:05)" because minutes are not wrapped into hours.
                    long callDuration = ((CallMessage) dialog.getLastMessage()).getCallDuration();
                    String callDurationStr = lastMessage.getResources().getString(R.string.incoming_call) +
                            String.format(" (%02d:%02d)", callDuration / 60, callDuration % 60);
                    lastMessage.setText(callDurationStr);
                }
            }
            else{
                // For an outgoing call, only the Missed state is treated specially; any other
                // state shows the outgoing text with its duration.
                if (dialog.getLastMessage().getState() == CallMessage.CallState.Missed.value()) {
                    senderIcon.setImageResource(R.drawable.missed_call_1);
                    lastMessage.setText(itemView.getResources().getString(R.string.missed_call_from));
                }
                else{
                    senderIcon.setImageResource(R.drawable.calls_enabled);
                    long callDuration = ((CallMessage) dialog.getLastMessage()).getCallDuration();
                    String callDurationStr = lastMessage.getResources().getString(R.string.outgoing_call) +
                            String.format(" (%02d:%02d)", callDuration / 60, callDuration % 60);
                    lastMessage.setText(callDurationStr);
                }
            }
        }
    }

    /**
     * True only when there are no unread messages and the draft is non-empty, so for typed
     * previews unread messages take priority over a draft.
     */
    private boolean hasPendingDraft(){
        return dialog.getUnDisplayedMessages() < 1 && !dialog.getDraftMsg().isEmpty();
    }

    /**
     * The span covers the draft word plus the colon. With a draft word of "Draft", the text is
     * "Draft: hi" and the exclusive range 0 to 6 colours "Draft:" red, leaving the space and the
     * draft uncoloured.
     */
    private void showDraft(String draftText){
        String draftWord = lastMessage.getContext().getString(R.string.draft_word);
        Spannable styledMessage = new SpannableString( draftWord + ": " + draftText);
        styledMessage.setSpan(new ForegroundColorSpan(Color.RED), 0,
                draftWord.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        senderIcon.setVisibility(View.GONE);
        messageState.setVisibility(View.GONE);
        lastMessage.setText(EmojiManager.getInstance().replaceEmojis(styledMessage));
    }

    private void showSticker(){
        if (hasPendingDraft()){
            showDraft(dialog.getDraftMsg());
        }
        else {
            lastMessage.setText(lastMessage.getResources().getString(R.string.sticker_title));

            if ((dialog.getLastMessage().getDirection() == AbstractMessage.Direction.Incoming) && !dialog.isGroupChat()) {
                senderIcon.setVisibility(View.GONE);

            } else {
                ImageLoader.getInstance().loadUserAvatar(dialog.getAccountId(), senderIcon);
                senderIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An incoming file in a one-to-one chat uses the incoming title. Outgoing files and any file
     * in a group chat use the outgoing title.
     */
    private void showFile(){
        if (hasPendingDraft()){
            showDraft(dialog.getDraftMsg());
        }
        else {
            if ((dialog.getLastMessage().getDirection() == AbstractMessage.Direction.Incoming) && !dialog.isGroupChat()) {
                senderIcon.setVisibility(View.GONE);
                lastMessage.setText(R.string.msg_incoming_file_title);
            } else {
                ImageLoader.getInstance().loadUserAvatar(dialog.getAccountId(), senderIcon);
                senderIcon.setVisibility(View.GONE);
                lastMessage.setText(R.string.msg_outgoing_file_title);
            }
        }
    }

    /**
     * Type 16 is shown as raw original text; types 1, 4 and 20 go through the translated-text
     * path.
     */
    private void showMessageText() {
        int msgType = dialog.getLastMessage().getType();
        if (msgType == 16){
            showPlainText();
        } else {
            showTranslatedText();
        }
    }

    /**
     * For incoming messages, EmojiManager.insertJoiners combines the original and translated text
     * into one preview. Outgoing messages show only the original text.
     */
    private void showTranslatedText() {

        if (hasPendingDraft()) {
            showDraft(dialog.getDraftMsg());
        }
        else {
            if (dialog.getLastMessage().getDirection() == AbstractMessage.Direction.Incoming){
                String translated = dialog.getLastMessage().getTranslatedText();
                String origin = dialog.getLastMessage().getOriginalText();
                String text = EmojiManager.insertJoiners(origin, translated);
                lastMessage.setText(EmojiManager.getInstance().replaceEmojis((CharSequence) text));
                senderIcon.setVisibility(View.GONE);

            } else {
                lastMessage.setText(EmojiManager.getInstance().replaceEmojis((CharSequence) dialog.getLastMessage().getOriginalText()));
                ImageLoader.getInstance().loadUserAvatar(dialog.getAccountId(),senderIcon);
                senderIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Chooses by message type rather than direction: type 23 in a one-to-one chat uses the
     * incoming title, while type 24, or any contact in a group chat, uses the outgoing title.
     */
    private void showContact(){
        int msgType = dialog.getLastMessage().getType();
        if (hasPendingDraft()){
            showDraft(dialog.getDraftMsg());
        }
        else{
            if (msgType == 23 && !dialog.isGroupChat()){
                senderIcon.setVisibility(View.GONE);
                lastMessage.setText(R.string.msg_incoming_contact_title);
            } else {
                ImageLoader.getInstance().loadUserAvatar(dialog.getAccountId(),senderIcon);
                senderIcon.setVisibility(View.GONE);
                lastMessage.setText(R.string.msg_outgoing_contact_title);
            }
        }
    }

    private void showPlainText(){
        if (hasPendingDraft()){
            showDraft(dialog.getDraftMsg());
        } else {
            lastMessage.setText(dialog.getLastMessage().getOriginalText());
            senderIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Prefers the translated message, then the original, then an empty string. When the last
     * message is not a NotificationMessage, the views are not touched.
     */
    private void showNotification(){
        if (hasPendingDraft()){
            showDraft(dialog.getDraftMsg());
        }
        else {
            if (dialog.getLastMessage() instanceof NotificationMessage) {
                NotificationMessage notificationMessage = (NotificationMessage) dialog.getLastMessage();
                senderIcon.setVisibility(View.GONE);
                String originMessage = notificationMessage.getMessage();
                String translateMessage = notificationMessage.getTranslatedMessage();
                String message = translateMessage != null ? translateMessage : (originMessage == null ? "" : originMessage);
                lastMessage.setText(message);
            }
        }
    }

    /**
     * Both branches show the translated text; they differ only in starting a load of the account
     * avatar into senderIcon.
     */
    private void showTranslation(){
        if (hasPendingDraft()){
            showDraft(dialog.getDraftMsg());
        }
        else {
            if ((dialog.getLastMessage().getDirection() == AbstractMessage.Direction.Incoming) && !dialog.isGroupChat()) {
                lastMessage.setText(dialog.getLastMessage().getTranslatedText());
                senderIcon.setVisibility(View.GONE);
            } else {
                lastMessage.setText(dialog.getLastMessage().getTranslatedText());
                ImageLoader.getInstance().loadUserAvatar(dialog.getAccountId(), senderIcon);
                senderIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * getLocale must not be null; for example "de" becomes "DE". The time is shown only when the
     * last message has a non-empty packet id.
     */
    private void updateHeader() {
        timeAndCountry.setText(dialog.getLocale().toUpperCase());

        if (dialog.getLastMessage() != null &&
                !(TextUtils.isEmpty(dialog.getLastMessage().getPacketId()))) {
            String text = formatDate(dialog.getLastMessage().getDate());
            receivedTime.setText(text);
            receivedTime.setVisibility(View.VISIBLE);
        } else {
            receivedTime.setVisibility(View.GONE);
        }
    }

    /**
     * dayDifference selects the format. An earlier day uses the "dd.MM.yy" pattern, and yesterday
     * uses the localized yesterday string. Today uses "h:mm a", or "HH:mm" when the system is set
     * to 24-hour time. Locale.US keeps the AM/PM marker and digits in English.
     */
    private String formatDate(Date date) {
        String resultTimeStamp = "";

        switch (dayDifference(date)) {
            case -1: {
                resultTimeStamp = (new SimpleDateFormat("dd.MM.yy", Locale.US)).format(date);
                break;
            }
            case 0: {
                resultTimeStamp = receivedTime.getContext().getString(R.string.yesterday);
                break;
            }
            case 1: {
                String hourFormat = "h:mm a";
                if (DateFormat.is24HourFormat(DROTRApp.getAppContext())) {
                    hourFormat = "HH:mm";
                }
                resultTimeStamp = (new SimpleDateFormat(hourFormat, Locale.US)).format(date);
                break;
            }
        }

        return resultTimeStamp;
    }

    // Returns 1 for today, 0 for yesterday and -1 for any earlier day.
    private int dayDifference(Date timeStamp) {
        Calendar currentCal = Calendar.getInstance();
        Calendar calForDate = Calendar.getInstance();

        calForDate.setTime(timeStamp);

        if (currentCal.get(Calendar.YEAR) == calForDate.get(Calendar.YEAR)
                && currentCal.get(Calendar.DAY_OF_YEAR) == calForDate.get(Calendar.DAY_OF_YEAR)) {
            return 1;
        }
        // Calendar.add rolls over the year boundary. On the first day of a year, a timestamp from
        // the last day of the previous year still counts as yesterday. Future timestamps return
        // -1.
        currentCal.add(Calendar.DAY_OF_YEAR, -1);
        if (currentCal.get(Calendar.YEAR) == calForDate.get(Calendar.YEAR)
                && currentCal.get(Calendar.DAY_OF_YEAR) == calForDate.get(Calendar.DAY_OF_YEAR)) {
            return 0;
        }
        return -1;
    }

    /**
     * Status strings are compared case-insensitively, and getStatus must not be null. The service
     * check runs last, so service dialogs hide the badge whatever the status is.
     */
    private void updateStatus() {

        ImageLoader.getInstance().loadUserAvatar(dialog.getPeerId(),userIcon);

        if (dialog.getStatus().equalsIgnoreCase("autoreply")) {
            userState.setVisibility(View.VISIBLE);
            userState.setBackgroundResource(R.drawable.ic_autoreply_status);
            // Clearing the image stops an image set by an earlier online bind from being drawn
            // over the autoreply background.
            userState.setImageDrawable(null);
        } else if (dialog.getStatus().equalsIgnoreCase("online")) {
            userState.setVisibility(View.VISIBLE);
            userState.setImageResource(R.color.online);
        } else if (dialog.getStatus().equalsIgnoreCase("offline")) {
            userState.setVisibility(View.GONE);
        }
        if (dialog.isService())
            userState.setVisibility(View.GONE);
    }

    public void setAvatarClickListener(View.OnClickListener avatarClickListener){
        userIcon.setOnClickListener(avatarClickListener);
    }

    private void loadCountryFlag(String locale) {
        if (locale != null && !locale.equals("")){
            countryImage.setVisibility(View.VISIBLE);
            final String pngResName = "flags/"+locale+".png";
            Picasso.get().load("file:///android_asset/" + pngResName).transform(new FlagTransformation()).into(countryImage);
        }
        else {
            countryImage.setVisibility(View.GONE);
        }
    }

    /**
     * Type 16 never shows a state icon. State 3 picks the read icon, states -99, 4 and 5 pick the
     * waiting icon, and any other state picks the delivered icon. The content description comes
     * from MessageStatusHelper for accessibility.
     */
    private void updateMessageState(AbstractMessage abstractMessage) {
        if (abstractMessage.getType() == 16) {
            messageState.setVisibility(View.GONE);
            return;
        }

        int icon;
        switch(abstractMessage.getState()) {
            case 3:
                icon = R.drawable.ic_status_readed_gray;
                break;
            case -99:
            case 4:
            case 5:
                icon = R.drawable.ic_status_wait_gray;
                break;
            default:
                icon = R.drawable.ic_status_delivered_gray;
        }
        Drawable drawable = VectorDrawableCompat.create(messageState.getResources(), icon, null);
        messageState.setImageDrawable(drawable);
        messageState.setContentDescription(MessageStatusHelper.getStatusNameStrict(abstractMessage.getState()));
    }
}
