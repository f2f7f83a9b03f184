/*
 * Shows a chat's messages in a RecyclerView, newest at position 0, choosing one of many incoming
 * and outgoing row layouts for each message from its type, its direction and, for audio files, its
 * file name. A full bind first pushes adapter-wide flags into each message: action mode,
 * selection, translation and the neighbouring message's date. It then hands the message and its
 * user from the users map to the holder. Partial binds carry event objects or boxed numbers as
 * payloads, which bindMessageWithPayloads applies to the holder. Update methods find a message by
 * packet id, change it and notify only its row, while inserts and removals also keep the hosting
 * ChatActivity's playing audio position in step.
 */
package com.jalranex.droidtranslator.presentation.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.callbacks.MessageListener;
import com.jalranex.droidtranslator.callbacks.ProgressListener;
import com.jalranex.droidtranslator.enums.FileType;
import com.jalranex.droidtranslator.model.AbstractMessage;
import com.jalranex.droidtranslator.model.CallMessage;
import com.jalranex.droidtranslator.model.FileMessage;
import com.jalranex.droidtranslator.model.TextMessage;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.model.events.messaging.HideLastMessageTime;
import com.jalranex.droidtranslator.model.events.messaging.LinkPreviewChanged;
import com.jalranex.droidtranslator.model.events.messaging.MessageStateChanged;
import com.jalranex.droidtranslator.model.events.messaging.ShowLastMessageTime;
import com.jalranex.droidtranslator.model.events.messaging.UpdateCallState;
import com.jalranex.droidtranslator.model.events.messaging.UpdateMessageTranslatingText;
import com.jalranex.droidtranslator.presentation.ui.activities.ChatActivity;
import com.jalranex.droidtranslator.presentation.ui.chat.AudioMessageViewHolder;
import com.jalranex.droidtranslator.presentation.ui.chat.AutoReplyViewHolder;
import com.jalranex.droidtranslator.presentation.ui.chat.CallMessageViewHolder;
import com.jalranex.droidtranslator.presentation.ui.chat.ContactMessageViewHolder;
import com.jalranex.droidtranslator.presentation.ui.chat.FileMessageViewHolder;
import com.jalranex.droidtranslator.presentation.ui.chat.GroupEventViewHolder;
import com.jalranex.droidtranslator.presentation.ui.chat.ImageMessageViewHolder;
import com.jalranex.droidtranslator.presentation.ui.chat.LocationMessageViewHolder;
import com.jalranex.droidtranslator.presentation.ui.chat.MessageViewHolder;
import com.jalranex.droidtranslator.presentation.ui.chat.NotificationViewHolder;
import com.jalranex.droidtranslator.presentation.ui.chat.StickerViewHolder;
import com.jalranex.droidtranslator.presentation.ui.chat.TextMessageViewHolder;
import com.jalranex.droidtranslator.presentation.ui.chat.TranslatedAudioViewHolder;
import com.jalranex.droidtranslator.presentation.ui.chat.UnreadMessageViewHolder;
import com.jalranex.droidtranslator.session.AppSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class ChatAdapter extends RecyclerView.Adapter {

    /**
     * Ordered newest first, because addMessage inserts at index 0, so index i + 1 holds the
     * message just before index i. setMessages replaces this with the caller's own list rather
     * than a copy, so later adds, removes and clearAll change that list too.
     */
    private List<AbstractMessage> messages;
    /**
     * Maps user ids to users. Until setUsers is called, bindMessage binds nothing.
     */
    private Map<String, User> users;
    private MessageBindListener bindListener;
    private MessageViewHolder.MessageActionListener actionListener;
    /**
     * Keyed by the hash of each message's packet id, with true marking a selected message.
     * setSelected and removeMessage keep it in step with selectedMessages, and its size is what
     * getSelectedCount reports.
     */
    private SparseBooleanArray selectedStates;
    /**
     * The selected messages themselves, in the order they were selected, as returned by
     * getSelectedMessages and removed from the list by deleteSelected.
     */
    private List<AbstractMessage> selectedMessages;
    /**
     * The audio and voice listeners are passed to holders only when those holders are created.
     * They must therefore be set before the first such row is built, and holders made earlier keep
     * the values they were given.
     */
    private AudioMessageViewHolder.AudioActionListener audioListener;
    private TranslatedAudioViewHolder.TranslationListener voiceListener;

    private MessageListener previewListener;
    private Function1<User, Unit> contactCallback;
    private Context context;
    private final LayoutInflater inflater;

    /**
     * Like the audio listeners, both ids are given to image holders at creation, so changes made
     * after that do not reach existing holders.
     */
    private String selfId;
    private String peerId;
    /**
     * Copied into every message and holder on each full bind. setSelectionMode changes it and
     * rebinds all rows.
     */
    private boolean actionMode;
    /**
     * Set by setTranslationEnabledFor and updateTranslationNeeded and copied into each message on
     * bind. updateTranslationNeeded does not notify, so its value appears only at the next bind.
     */
    private boolean translationEnabled = false;
    /**
     * Read only by updateTranslationNeeded, which asks AppSettings whether translation is on for
     * this language.
     */
    private String targetLanguage;
    private boolean showDates = true;

    public ChatAdapter(Context context) {
        this.context = context;
        this.messages = new ArrayList<>();
        this.inflater = LayoutInflater.from(context);
        this.selectedStates = new SparseBooleanArray();
        selectedMessages = new ArrayList<>();
        setHasStableIds(false);
    }

    public void setBindListener(MessageBindListener bindListener) {
        this.bindListener = bindListener;
    }

    public void setActionListener(MessageViewHolder.MessageActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setMessageListener(MessageListener previewListener) {
        this.previewListener = previewListener;
    }

    public void setContactCallback(Function1<User, Unit> contactCallback) {
        this.contactCallback = contactCallback;
    }

    public void setSelfId(String selfId) {
        this.selfId = selfId;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }

    public void setTargetLanguage(String targetLanguage) {
        this.targetLanguage = targetLanguage;
    }

    public void setAudioListener(AudioMessageViewHolder.AudioActionListener audioListener) {
        this.audioListener = audioListener;
    }

    public void setTranslationListener(TranslatedAudioViewHolder.TranslationListener voiceListener) {
        this.voiceListener = voiceListener;
    }

    /**
     * Maps each value from getItemViewType to a layout and holder. 1–3 are incoming text, file and
     * call, and 4–6 are their outgoing forms. Then come incoming/outgoing pairs for image,
     * location, audio, voice, sticker and contact, plus single layouts for group events (16 and
     * 19), auto replies, unread markers and notifications. Any other value, including -1 for a
     * null message, gets the outgoing text layout.
     */
    public MessageViewHolder createHolderForViewType(ViewGroup parent, int viewType) {
        View view;
        MessageViewHolder holder;
        switch (viewType) {
            case 1:
                view = inflater.inflate(R.layout.chat_item_in_text_layout, parent, false);
                holder = new TextMessageViewHolder(view);
                break;
            case 2:
                view = inflater.inflate(R.layout.chat_item_in_file_layout, parent, false);
                holder = new FileMessageViewHolder(view);
                break;
            case 3:
                view = inflater.inflate(R.layout.chat_item_in_call_layout, parent, false);
                holder = new CallMessageViewHolder(view);
                break;
            case 4:
                view = inflater.inflate(R.layout.chat_item_out_text_layout, parent, false);
                holder = new TextMessageViewHolder(view);
                break;
            case 5:
                view = inflater.inflate(R.layout.chat_item_out_file_layout, parent, false);
                holder = new FileMessageViewHolder(view);
                break;
            case 6:
                view = inflater.inflate(R.layout.chat_item_out_call_layout, parent, false);
                holder = new CallMessageViewHolder(view);
                break;
            case 7:
                view = inflater.inflate(R.layout.chat_item_in_image_layout, parent, false);
                holder = new ImageMessageViewHolder(view, selfId, peerId);
                break;
            case 8:
                view = inflater.inflate(R.layout.chat_item_image_out_layout, parent, false);
                holder = new ImageMessageViewHolder(view, selfId, peerId);
                break;
            case 10:
                view = inflater.inflate(R.layout.chat_item_in_location_layout, parent, false);
                holder = new LocationMessageViewHolder(view);
                break;
            case 11:
                view = inflater.inflate(R.layout.chat_item_out_location_layout, parent, false);
                holder = new LocationMessageViewHolder(view);
                break;
            case 12:
                view = inflater.inflate(R.layout.chat_item_in_audio_layout, parent, false);
                holder = new AudioMessageViewHolder(view, audioListener);
                break;
            case 13:
                view = inflater.inflate(R.layout.chat_item_out_audio_layout, parent, false);
                holder = new AudioMessageViewHolder(view, audioListener);
                break;
            case 14:
                view = inflater.inflate(R.layout.chat_item_in_voice_message_layout, parent, false);
                holder = new TranslatedAudioViewHolder(view, audioListener, voiceListener);
                break;
            case 15:
                view = inflater.inflate(R.layout.chat_item_out_voice_message_layout, parent, false);
                holder = new TranslatedAudioViewHolder(view, audioListener, voiceListener);
                break;
            case 16:
                view = inflater.inflate(R.layout.chat_item_user_action, parent, false);
                holder = new GroupEventViewHolder(view);
                break;
            case 17:
                view = inflater.inflate(R.layout.chat_item_in_sticker_layout, parent, false);
                holder = new StickerViewHolder(view);
                break;
            case 18:
                view = inflater.inflate(R.layout.chat_item_out_sticker_layout, parent, false);
                holder = new StickerViewHolder(view);
                break;
            case 19:
                view = inflater.inflate(R.layout.chat_item_user_action, parent, false);
                holder = new GroupEventViewHolder(view);
                break;
            case 20:
                view = inflater.inflate(R.layout.chat_item_in_auto_reply_layout, parent, false);
                holder = new AutoReplyViewHolder(view);
                break;
            case 21:
                view = inflater.inflate(R.layout.chat_item_unread_messages, parent, false);
                holder = new UnreadMessageViewHolder(view);
                break;
            case 22:
                view = inflater.inflate(R.layout.chat_item_in_notification, parent, false);
                holder = new NotificationViewHolder(view);
                break;
            case 23:
                view = inflater.inflate(R.layout.chat_item_in_contact, parent, false);
                holder = new ContactMessageViewHolder(view);
                break;
            case 24:
                view = inflater.inflate(R.layout.chat_item_out_contact, parent, false);
                holder = new ContactMessageViewHolder(view);
                break;
            default:
                view = inflater.inflate(R.layout.chat_item_out_text_layout, parent, false);
                holder = new TextMessageViewHolder(view);
        }
        // Group event and unread marker rows get no state, event or contact listeners. Every other
        // holder gets those listeners as they are at this moment.
        if(!(holder instanceof GroupEventViewHolder)&&!(holder instanceof UnreadMessageViewHolder)) {
            holder.setStateListener(actionListener);
            holder.setEventListener(previewListener);
            holder.setContactCallback(contactCallback);
        }
        return holder;
    }

    public void setShowDates(boolean showDates){
        this.showDates = showDates;
    }

    /**
     * Does nothing at all while users is null.
     */
    public void bindMessage(MessageViewHolder holder, int position) {
        if(users != null) {
            AbstractMessage message = messages.get(position);
            // The user shown is the sender if that id is known, otherwise the receiver. It stays
            // null when neither id is in the map.
            User user = users.get(message.getSender());
            if (user == null) {
                user = users.get(message.getReceiver());
            }
            message.setActionMode(actionMode);
            // A message shows as selected when setSelected stored true under the hash of its
            // packet id.
            message.setSelected(selectedStates.get(message.getPacketId().hashCode()));
            // The neighbour at position + 1 is the earlier message in a newest-first list. With 3
            // messages, position 0 gets the date of position 1, and position 2, the last, gets
            // null.
            message.setPreviousDate(messages.size() > position + 1 && messages.get(position + 1) != null ? messages.get(position + 1).getDate() : null);
            message.setTranslationEnabled(translationEnabled);

            Log.e("ChatAdapter", "onBindViewHolder: packetId: " + message.getPacketId() + " state: " + message.getDisplayed());
            // The listener sees the message after these flags are set but before the holder draws
            // it.
            if(bindListener!=null) {
                bindListener.onBind(message);
            }
            holder.setActionMode(actionMode);
            holder.bind(message, user);
        }
    }


        /**
         * Applies partial updates, while an empty payload list goes to super.onBindViewHolder instead.
         */
        public void bindMessageWithPayloads(MessageViewHolder holder, int position, List<Object> payloads) {
            // Each payload is applied in turn. Several can arrive together when RecyclerView
            // merges notifications for one row before binding it.
            if (!payloads.isEmpty()) {
                for (Object payload : payloads) {
                    if (payload instanceof MessageStateChanged) {
                        MessageStateChanged message = (MessageStateChanged) payload;
                        // A state change that carries progress skips updateState and only feeds
                        // the progress below. Without progress the state is applied, except on
                        // incoming location rows, which never receive it here.
                        if (!message.hasProgress()) {
                            if (!(holder instanceof LocationMessageViewHolder && messages.get(position).getDirection() == AbstractMessage.Direction.Incoming)) {
                                holder.updateState(message.getState());
                            }
                        }
                        // Any holder implementing ProgressListener gets the progress and state,
                        // whether or not progress is present.
                        if (holder instanceof ProgressListener) {
                            ((ProgressListener) holder).onProgress(message.getProgress(), message.getState());
                        }
                    } else if (payload instanceof UpdateMessageTranslatingText) {
                        // Translated text goes to text holders as a translation, and to voice
                        // holders together with the original text.
                        if (holder instanceof TextMessageViewHolder) {
                            ((TextMessageViewHolder) holder).updateTranslation(((UpdateMessageTranslatingText) payload).getTranslatedText());
                        }
                        if (holder instanceof TranslatedAudioViewHolder) {
                            UpdateMessageTranslatingText message = ((UpdateMessageTranslatingText) payload);
                            ((TranslatedAudioViewHolder) holder).showTranslation(message.getTranslatedText(),message.getOriginalText());
                        }
                    } else if (holder instanceof AudioMessageViewHolder) {
                        // Any other payload reaches only audio holders. An Integer is a playback
                        // position from setPlaybackPositionAt, a Boolean is the playing flag from
                        // setPlayingAt, and any other type is ignored.
                        AudioMessageViewHolder audioHolder = (AudioMessageViewHolder) holder;
                        if (payload instanceof Integer) {
                            audioHolder.setPlaybackPosition((Integer) payload);
                        }
                        if (payload instanceof Boolean) {
                            audioHolder.setPlaying((Boolean) payload);
                        }
                    }
                }
            } else {
                // RecyclerView.Adapter's version calls onBindViewHolder(holder, position), which
                // here runs the full bindMessage.
                super.onBindViewHolder(holder, position, payloads);
            }
        }

    /**
     * Returns the date, in milliseconds, of the message at the highest index, or 0 when the list
     * is empty. The long result is boxed into the Long.
     */
    public Long getLastMessageTime() {
        return getItemCount() > 0 ? messages.get(getItemCount() - 1).getDate().getTime() : 0;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolderForViewType(parent,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMessage((MessageViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        bindMessageWithPayloads((MessageViewHolder) holder, position, payloads);
    }

    /**
     * Updates only the first message with the same packet id and passes the event itself as the
     * payload. The row therefore takes the partial path into updateTranslation or showTranslation
     * instead of a full rebind. Nothing happens when no packet id matches.
     */
    public void updateTranslatedText(UpdateMessageTranslatingText message) {
        for (int i = 0; i < messages.size(); i++) {
            AbstractMessage abstractMessage = messages.get(i);
            if (abstractMessage.getPacketId().equals(message.getPacketId())) {
                abstractMessage.setTranslatedText(message.getTranslatedText());
                notifyItemChanged(i,message);
                break;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        final AbstractMessage message = messages.get(position);
        if (message != null) {
            int messageType = message.getType();
            // Audio files (FileType.MUSIC) get 12–15, chosen by direction and by whether the name
            // has the in-app voice prefix. An incoming voice file gives 14, and an outgoing plain
            // audio file gives 13.
            if (message instanceof FileMessage && ((FileMessage) message).getExtension() == FileType.MUSIC) {
                // Audio files recorded in the app are shown as voice messages
                boolean isDrotrVoiceMessage = ((FileMessage) message).getFileName().startsWith("drotr_audio_message_");
                if (message.getDirection() == AbstractMessage.Direction.Incoming) {
                    return isDrotrVoiceMessage ? 14 : 12;
                } else {
                    return isDrotrVoiceMessage ? 15 : 13;
                }
            }
            // Types above 3 are already direction-specific and pass through unchanged. Types 1–3
            // add 3 when outgoing, so an outgoing file, type 2, becomes 5, while an incoming one
            // stays 2.
            return messageType > 3 ? messageType : message.getDirection() == AbstractMessage.Direction.Outgoing ? messageType + 3 : messageType;
        }
        // A null entry gives -1, which createHolderForViewType turns into the outgoing text
        // layout.
        return -1;
    }


    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Calls the holder's dispose each time its view is recycled, before it is bound to another
        // message.
        disposeMessageHolder((MessageViewHolder) holder);
    }

    /**
     * Inserts at the top, then notifies the former top row, now at position 1, with a
     * HideLastMessageTime payload. It also shifts the playing audio position down by one.
     */
    public void addMessage(AbstractMessage message) {
        messages.add(0, message);
        notifyItemInserted(0);
        if(getItemCount()>1) {
            notifyItemChanged(1, new HideLastMessageTime());
        }
        updateScrollPosition(true);
    }

    /**
     * Clears the list in place, which is also the caller's list if it came from setMessages, and
     * clears both selection records.
     */
    public void clearAll() {
        messages.clear();
        selectedMessages.clear();
        selectedStates.clear();
        notifyDataSetChanged();
    }

    /**
     * Finds the message with indexOf, so by equals; a message not in the list is ignored. Its
     * selection is dropped from both records, and the new top row gets a ShowLastMessageTime
     * payload.
     */
    public void removeMessage(AbstractMessage message) {
        int position = messages.indexOf(message);
        if (position >= 0) {
            messages.remove(position);
            if (selectedStates.indexOfKey(message.getPacketId().hashCode()) >= 0) {
                selectedMessages.remove(message);
                selectedStates.delete(message.getPacketId().hashCode());
            }
            notifyItemRemoved(position);
            if(messages.size()>0) {
                notifyItemChanged(0, new ShowLastMessageTime());
            }
            // A removal can move the playing message by any amount, so its position is looked up
            // again rather than shifted.
            updateScrollPosition(false);
        }
    }

    public void setUsers(Map<String, User> users) {
        this.users = users;
    }

    public void setMessages(List<AbstractMessage> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    /**
     * Routes a state change through the payload path, so only updateState and onProgress run on
     * that row.
     */
    public void notifyStateChanged(int position, MessageStateChanged messageStateChanged) {
        notifyItemChanged(position, (Object) messageStateChanged);
    }

    /**
     * Called from bindMessage for each message bound, after its flags are set.
     */
    public interface MessageBindListener{
        void onBind(AbstractMessage message);
    }

    public void refreshAll() {
        notifyDataSetChanged();
    }

    /**
     * Full rebind of one row, without a payload.
     */
    public void refreshItem(int position) {
        notifyItemChanged(position);
    }

    // The Boolean and Integer payloads reach the audio holder in bindMessageWithPayloads
    public void setPlayingAt(int position, boolean isPlaying) {
        notifyItemChanged(position, isPlaying);
    }

    /**
     * The int is boxed into an Integer payload, so a track position of 1500 reaches
     * setPlaybackPosition(1500) on an audio holder.
     */
    public void setPlaybackPositionAt(int position, int trackPosition) {
        notifyItemChanged(position, trackPosition);
    }

    // Keeps the position of the playing audio message in step with list changes
    private void updateScrollPosition(boolean downScroll) {
        // The context given to the constructor must be a ChatActivity, or this cast throws
        // ClassCastException.
        ChatActivity activity = (ChatActivity) context;
        int playingPos = activity.getPlayingPosition();
        // -1 means nothing is playing and is left alone. Adding a message at the top moves a
        // playing message at 2 to 3. After a removal the position is looked up again, and it
        // becomes -1 if the playing message itself was removed.
        if(playingPos>-1){
            if(downScroll){
                playingPos++;
            }else{
                AbstractMessage currentFile = activity.getCurrentFile();
                playingPos = messages.indexOf(currentFile);
            }
            activity.setPlayingPosition(playingPos);
        }
    }

    /**
     * Only TextMessage rows take the preview fields. Any matching message still has its previous
     * date refreshed and gets a full rebind, and the first match ends the loop.
     */
    public void updateLinkPreview(LinkPreviewChanged messageWithLinkPreview) {
        for (int i = 0; i < messages.size(); i++) {
            AbstractMessage message = messages.get(i);

            if (message.getPacketId().equals(messageWithLinkPreview.getPacketId())) {
                if (message instanceof TextMessage) {
                    ((TextMessage) message).setLinkPreviewDescription(messageWithLinkPreview.getLinkDescription());
                    ((TextMessage) message).setLinkPreviewImage(messageWithLinkPreview.getLinkImageUrl());
                    ((TextMessage) message).setLinkPreviewUrl(messageWithLinkPreview.getLinkUrl());
                    ((TextMessage) message).setLinkHost(messageWithLinkPreview.getLinkHost());
                }
                message.setPreviousDate(messages.size() > i + 1 ? messages.get(i + 1).getDate() : null);
                messages.set(i, message);
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Sets the new state on the first message with a matching packet id, and the call duration too
     * when it is a CallMessage, then fully rebinds that row. Null entries are skipped.
     */
    public void updateCallState(UpdateCallState messageWithCallState) {
        for (int i = 0; i < messages.size(); i++) {
            AbstractMessage message = messages.get(i);
            if (message != null && message.getPacketId().equals(messageWithCallState.getPacketId())) {
                message.setState(messageWithCallState.getState().value());
                if (message instanceof CallMessage) {
                    ((CallMessage) message).setCallDuration(messageWithCallState.getDuration());
                }
                message.setPreviousDate(messages.size() > i + 1 ? messages.get(i + 1).getDate() : null);
                messages.set(i, message);
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * setUsers must have been called first, since users is read without a null check. The flag
     * applies to the whole adapter, and a known user whose setting already matches skips notifyDataSetChanged().
     */
    public void setTranslationEnabledFor(String peerId, boolean isEnabled) {
        User user = users.get(peerId);
        translationEnabled = isEnabled;
        if (user != null) {
            if (user.getTranslationEnabled() != isEnabled) {
                user.setTranslationEnabled(isEnabled);
                notifyDataSetChanged();
            }
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Flips the message's current selection. Like setSelected, it does not notify, so the row
     * shows the change only after a refresh.
     */
    public void toggleSelection(AbstractMessage message) {
        setSelected(!selectedStates.get(message.getPacketId().hashCode()), message);
    }

    public void clearSelection() {
        selectedMessages.clear();
        // Replaced with a fresh array, then every row is rebound so it drops its selected look.
        selectedStates = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    /**
     * Keeps both selection records in step. Selecting the same message twice adds it to
     * selectedMessages twice while the map keeps one entry, so getSelectedCount stays at 1.
     */
    public void setSelected(boolean isChecked, AbstractMessage message) {
        if (isChecked) {
            selectedStates.put(message.getPacketId().hashCode(), true);
            selectedMessages.add(message);
        } else {
            selectedMessages.remove(message);
            selectedStates.delete(message.getPacketId().hashCode());
        }
    }

    /**
     * Counts distinct packet id hashes, not entries in selectedMessages.
     */
    public int getSelectedCount() {
        return selectedStates.size();
    }

    /**
     * Turning selection mode off also clears the selection. Either way every row is rebound, so
     * bindMessage pushes the new mode into each holder.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.actionMode = selectionMode;
        if (!selectionMode) {
            clearSelection();
        } else {
            notifyDataSetChanged();
        }
    }

    public List<AbstractMessage> getSelectedMessages() {
        return selectedMessages;
    }

    /**
     * Removes every message equal to one in selectedMessages, then rebinds all rows.
     */
    public void deleteSelected() {
        messages.removeAll(selectedMessages);
        notifyDataSetChanged();
    }

    public void updateTranslationNeeded(String languageOfPeerId, String deviceLocale) {
        if(languageOfPeerId!=null&&deviceLocale!=null){

        // Leaves the flag unchanged when either argument is null. Otherwise translation is on only
        // if the two languages differ after lower-casing and trimming, so "EN " and "en" count as
        // equal, and AppSettings must also allow translation for targetLanguage. No rows are
        // notified.
        this.translationEnabled = !(languageOfPeerId.toLowerCase().trim()).equals(deviceLocale.toLowerCase().trim()) && AppSettings.getInstance().isTranslateEnabled(this.targetLanguage);
        }
    }

    /**
     * Flips whether the first message with that packet id shows its original text, then fully
     * rebinds its row.
     */
    public void toggleOriginalShown(AbstractMessage message) {
        for (int i = 0; i < messages.size(); i++) {
            AbstractMessage abstractMessage = messages.get(i);
            if (abstractMessage.getPacketId().equals(message.getPacketId())) {
                abstractMessage.setNotifIsOriginalShown(!abstractMessage.isNotifIsOriginalShown());
                notifyItemChanged(i);
                break;
            }
        }
    }

    public void disposeMessageHolder(MessageViewHolder holder) {
       holder.dispose();
    }
}
