package com.jalranex.droidtranslator.retrofit_helper.adapters;

import com.google.gson.f;
import com.google.gson.s;
import com.google.gson.stream.a_2;
import com.google.gson.stream.c;
import com.jalranex.droidtranslator.retrofit_helper.models.messages.AbstractMessageRequest;
import com.jalranex.droidtranslator.retrofit_helper.models.messages.FileMessageRequest;
import com.jalranex.droidtranslator.retrofit_helper.models.messages.LocationMessageRequest;
import com.jalranex.droidtranslator.retrofit_helper.models.messages.StickerMessageRequest;
import com.jalranex.droidtranslator.retrofit_helper.models.messages.TextMessageRequest;

import java.io.IOException;

/**
 * Gson adapter for the abstract message type. Each subclass is written by its runtime class, so
 * its own fields appear in the output.
 */
public class AbstractMessageTypeAdapter extends s<AbstractMessageRequest> {
    private f mGson;

    public AbstractMessageTypeAdapter() {
        // A separate Gson with no registered adapters, so serializing here never passes back
        // through this adapter.
        mGson = new f();
    }

    // Serializes with the concrete runtime type so the subclass fields are written
    @Override
    public void write(c writer, AbstractMessageRequest message) throws IOException {
        // These are independent checks. A null message, or a subclass not listed here, writes
        // nothing.
        if (message instanceof TextMessageRequest) {
            TextMessageRequest textMessageRequest = (TextMessageRequest) message;
            mGson.a(textMessageRequest, textMessageRequest.getClass(), writer);
        }
        if (message instanceof LocationMessageRequest) {
            LocationMessageRequest locationMessageRequest = (LocationMessageRequest) message;
            mGson.a(locationMessageRequest, locationMessageRequest.getClass(), writer);
        }
        if (message instanceof FileMessageRequest) {
            FileMessageRequest fileMessageRequest = (FileMessageRequest) message;
            mGson.a(fileMessageRequest, fileMessageRequest.getClass(), writer);
        }
        if (message instanceof StickerMessageRequest) {
            StickerMessageRequest stickerMessageRequest = (StickerMessageRequest) message;
            mGson.a(stickerMessageRequest, stickerMessageRequest.getClass(), writer);
        }
    }

    @Override
    public AbstractMessageRequest read(a_2 in) throws IOException {
        return mGson.a(in, AbstractMessageRequest.class);
    }
}
