package com.jalranex.droidtranslator.presentation.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.presentation.ui.activities.ChatActivity;
import com.jalranex.droidtranslator.presentation.ui.controls.StickerImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import stub.backend.State;

/** From the chat screen's smiles panel and the received sticker row. */
public class StickersTest extends AttachStand {

    /** A sticker picked from the smiles panel is sent and shown, and one received from the peer is shown. */
    @Test
    public void stickersAreSentReceivedAndShown() throws Exception {
        State.User peer = peer("Dieter", "de");
        ChatActivity chat = openChat(peer);
        focusInput(chat);
        chat.findViewById(R.id.write_bar_smiles).performClick();
        ShadowLooper.idleMainLooper();
        List<StickerImageView> panel = views(chat.findViewById(R.id.footer_fragment_container), StickerImageView.class);
        assertTrue(panel.size() > 2);
        await(() -> drawn(panel.subList(0, 3)));
        panel.get(2).performClick();
        JsonObject posted = backendMessage(assertSent(peer, null).getPacketId());
        assertEquals("drotr_man", posted.get("box_name").getAsString());
        assertEquals(3, posted.get("sticker_id").getAsInt());
        chat.findViewById(R.id.write_bar_smiles).performClick();

        JsonObject sticker = new JsonObject();
        sticker.addProperty("sticker_id", 7);
        sticker.addProperty("box_name", "drotr_woman");
        sticker.addProperty("author", "drotr");
        sticker.addProperty("price", 0);
        sticker.addProperty("free", 1);
        postAs(peer, sticker);
        RecyclerView list = chat.findViewById(R.id.chat_recycler_view);
        await(() -> drawn(views(list, StickerImageView.class)));
    }

    /** The stickers once Picasso has drawn their placeholders in them (its dispatcher batches on the clock). */
    private static List<StickerImageView> drawn(List<StickerImageView> stickers) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        for (StickerImageView sticker : stickers) {
            if (sticker.getDrawable() == null) return null;
        }
        return stickers.size() > 1 ? stickers : null;
    }
}
