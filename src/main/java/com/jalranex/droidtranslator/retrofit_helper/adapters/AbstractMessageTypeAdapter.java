/*
 * Gson type adapter for AbstractMessageRequest. It writes each message through a plain Gson using
 * the message's runtime class, so subclass fields reach the JSON. Reading is delegated to that
 * same Gson with the base type.
 */
package com.jalranex.droidtranslator.retrofit_helper.adapters;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.jalranex.droidtranslator.retrofit_helper.models.messages.AbstractMessageRequest;
import com.jalranex.droidtranslator.retrofit_helper.models.messages.FileMessageRequest;
import com.jalranex.droidtranslator.retrofit_helper.models.messages.LocationMessageRequest;
import com.jalranex.droidtranslator.retrofit_helper.models.messages.StickerMessageRequest;
import com.jalranex.droidtranslator.retrofit_helper.models.messages.TextMessageRequest;

import java.io.IOException;

public class AbstractMessageTypeAdapter extends TypeAdapter<AbstractMessageRequest> {
    /**
     * A plain Gson with no adapters registered, so delegating to it never loops back into this
     * adapter's write or read.
     */
    private Gson mGson;

    public AbstractMessageTypeAdapter() {
        mGson = new Gson();
    }

    // Serializes with the concrete runtime type so the subclass fields are written
    @Override
    public void write(JsonWriter writer, AbstractMessageRequest message) throws IOException {
        // The checks are separate ifs rather than else-ifs. A message that matches none of the
        // four types writes nothing to the writer.
        if (message instanceof TextMessageRequest) {
            TextMessageRequest textMessageRequest = (TextMessageRequest) message;
            mGson.toJson(textMessageRequest, textMessageRequest.getClass(), writer);
        }
        if (message instanceof LocationMessageRequest) {
            LocationMessageRequest locationMessageRequest = (LocationMessageRequest) message;
            mGson.toJson(locationMessageRequest, locationMessageRequest.getClass(), writer);
        }
        if (message instanceof FileMessageRequest) {
            FileMessageRequest fileMessageRequest = (FileMessageRequest) message;
            mGson.toJson(fileMessageRequest, fileMessageRequest.getClass(), writer);
        }
        if (message instanceof StickerMessageRequest) {
            StickerMessageRequest stickerMessageRequest = (StickerMessageRequest) message;
            mGson.toJson(stickerMessageRequest, stickerMessageRequest.getClass(), writer);
        }
    }

    @Override
    public AbstractMessageRequest read(JsonReader in) throws IOException {
        // Reads against the declared base type. No subclass is picked from the JSON contents, so
        // subclass-only fields are not restored here.
        return mGson.fromJson(in, AbstractMessageRequest.class);
    }
}
