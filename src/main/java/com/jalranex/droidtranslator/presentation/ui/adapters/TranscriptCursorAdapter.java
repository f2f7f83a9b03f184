/*
 * Shows a chat transcript from a database cursor, one row per message, with the sender's avatar,
 * name and message text. Outgoing messages show their original text and incoming ones show their
 * translation, with emoji codes replaced for display. swapCursor takes ownership of cursors: the
 * cursor it replaces is closed.
 */
package com.jalranex.droidtranslator.presentation.ui.adapters;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.presentation.ui.controls.emoji.EmojiManager;
import com.jalranex.droidtranslator.util.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

public class TranscriptCursorAdapter extends RecyclerView.Adapter {
    private Cursor cursor;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TranscriptViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.transcript_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TranscriptViewHolder) holder).bind(cursor, position);
    }

    public void swapCursor(Cursor cursor) {
        // Swapping in the same cursor yields null here, so that cursor is not closed.
        Cursor oldCursor = replaceCursor(cursor);
        if (oldCursor != null) {
            oldCursor.close();
        }
    }

    private Cursor replaceCursor(Cursor newCursor) {
        if (cursor == newCursor) {
            return null;
        }
        Cursor oldCursor = this.cursor;
        cursor = newCursor;
        // Only a non-null new cursor triggers a refresh; getItemCount reports 0 while the cursor
        // is null.
        if (newCursor != null) {
            notifyDataSetChanged();
        }
        return oldCursor;
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    class TranscriptViewHolder extends RecyclerView.ViewHolder {

        final CircleImageView avatarView;
        final TextView messageText;
        final TextView userName;

        TranscriptViewHolder(View view) {
            super(view);
            avatarView = (CircleImageView) view.findViewById(R.id.user_avatar);
            messageText = (TextView) view.findViewById(R.id.message_text);
            userName = (TextView) view.findViewById(R.id.user_name);
        }

        void bind(Cursor cursor, int position) {
            // One cursor serves every row, so it is moved to this row's position on every bind.
            cursor.moveToPosition(position);
            int i = cursor.getColumnIndex("out");
            // If the "out" column is missing, the message counts as incoming; only a value of
            // exactly 1 marks it outgoing.
            boolean outgoing = i != -1 && cursor.getInt(i) == 1;
            i = cursor.getColumnIndex("sender_id");
            // If the "sender_id" column is missing, the avatar loader gets an empty id.
            String buddyId = i != -1 ? cursor.getString(i) : "";
            ImageLoader.getInstance().loadUserAvatar(buddyId, avatarView);
            // The cursor must contain "full_name", and also "orig_txt" or "trans_txt" below,
            // because these are read without the -1 check used above.
            userName.setText(cursor.getString(cursor.getColumnIndex("full_name")));
            String translatedText;
            if (outgoing) {
                translatedText = cursor.getString(cursor.getColumnIndex("orig_txt"));
                messageText.setText(EmojiManager.getInstance().replaceEmojis(translatedText));
            } else {
                translatedText = cursor.getString(cursor.getColumnIndex("trans_txt"));
                messageText.setText(EmojiManager.getInstance().replaceEmojis(translatedText));
            }
        }
    }
}
