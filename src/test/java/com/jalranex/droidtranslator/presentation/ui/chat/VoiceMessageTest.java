/*
 * Drives the chat screen's whole voice flow in one test, with the main looper advanced by fixed
 * amounts so the recording timer can be checked. The record button is long-pressed twice. The
 * first press is released after 500 ms and must return to the normal write bar. The second press
 * runs 1.5 s, and its release sends a file message whose bytes must reach the peer and leave
 * exactly one stored message. The sent row is then played through the captured MediaPlayer, and a
 * received audio file is translated in a freshly opened chat screen.
 */
package com.jalranex.droidtranslator.presentation.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.data.account.MessageRepository;
import com.jalranex.droidtranslator.model.FileMessage;
import com.jalranex.droidtranslator.presentation.ui.activities.ChatActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stub.backend.State;

/** From the chat screen's record button and the received voice row. */
public class VoiceMessageTest extends AttachStand {

    /**
     * A long press on the record button records while the timer runs, release sends it (a press under a
     * second is dropped), a tap plays it; a received voice message is recognised and shown translated.
     */
    @Test
    @Config(shadows = DeviceStands.Microphone.class)
    public void voiceMessageIsRecordedSentPlayedAndReceivedOneTranslated() throws Exception {
        State.User peer = peer("Dieter", "de");
        DeviceStands.mediaPlayer();
        List<MediaPlayer> players = new ArrayList<>();
        // Each MediaPlayer the app creates is collected here so playback can be checked later; the
        // listener is registered before the chat opens, so no player created by the screen is
        // missed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ChatActivity chat = openChat(peer, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View record = chat.findViewById(R.id.chat_record_view);

        // performLongClick returns true only when a long-click listener handled it, so this also
        // proves the button has one.
        assertTrue(record.performLongClick());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // A bare ACTION_UP after 500 ms ends the press before one second has passed.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.write_bar_main).getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        assertTrue(record.performLongClick());
        // 1500 ms of looper time puts the timer past one second, so its text starts with "00:01,";
        // what follows the comma is not checked.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.write_bar_record).getVisibility());
        assertTrue(((TextView) chat.findViewById(R.id.tv_recording_time)).getText().toString().startsWith("00:01,"));
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // The sent message is cast to FileMessage here; the second check below compares what the
        // peer got with the bytes read back from the local recording file.
        FileMessage voice = (FileMessage) assertSent(peer, null);
        assertTrue(voice.getFileName().startsWith("drotr_audio_message_"));
        assertSent(peer, Files.readAllBytes(new File(voice.getFilePath()).toPath()));
        // Only one message is stored, because the first press was under a second and was dropped.
        assertEquals(1, MessageRepository.INSTANCE.getRecentMessages(peer.id, 1).size());

        RecyclerView list = chat.findViewById(R.id.chat_recycler_view);
        // The looper has to run once more so the new row is laid out before its holder type is
        // checked.
        ShadowLooper.idleMainLooper();
        assertTrue(list.getChildViewHolder(list.getChildAt(0)) instanceof TranslatedAudioViewHolder);
        list.getChildAt(0).findViewById(R.id.audio_control_icon).performClick();
        ShadowLooper.idleMainLooper();
        // The first captured player is the one the row's play icon started.
        assertTrue(players.get(0).isPlaying());

        // DeviceStands.tone(2) supplies two seconds of audio, which is the "2.00 s" expected in
        // the translation text below.
        FileMessage received = (FileMessage) stored(peerSendsFile(peer, "drotr_audio_message_1.m4a", DeviceStands.tone(2)), 5);
        DeviceStands.audioTrack(received.getFilePath());
        // opened again once downloaded (a row inserted after its download ended would miss the state change)
        RecyclerView again = openChat(peer).findViewById(R.id.chat_recycler_view);
        // Polls until row 0 exists and its translate icon is visible, then returns that row's item
        // view.
        View row = await(() -> {
            RecyclerView.ViewHolder holder = again.findViewHolderForAdapterPosition(0);
            return holder != null && holder.itemView.findViewById(R.id.iv_translate_audio_message).getVisibility() == View.VISIBLE
                ? holder.itemView : null;
        });
        row.findViewById(R.id.iv_translate_audio_message).performClick();
        TextView translation = row.findViewById(R.id.in_text_original_mess);
        await(() -> translation.getVisibility() == View.VISIBLE ? Boolean.TRUE : null);
        assertEquals("[en] de-DE speech of 2.00 s, loudness 17%, peak 24%, around 440 Hz", translation.getText().toString());
    }
}
