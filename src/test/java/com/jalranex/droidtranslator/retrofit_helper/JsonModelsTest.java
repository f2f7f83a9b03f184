package com.jalranex.droidtranslator.retrofit_helper;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.jalranex.droidtranslator.retrofit_helper.adapters.AbstractMessageTypeAdapter;
import com.jalranex.droidtranslator.retrofit_helper.models.PushRegisterModel;
import com.jalranex.droidtranslator.retrofit_helper.models.messages.AbstractMessageRequest;
import com.jalranex.droidtranslator.retrofit_helper.models.messages.StickerMessageRequest;
import com.jalranex.droidtranslator.retrofit_helper.models.messages.TextMessageRequest;

import org.junit.Test;

/** The JSON the REST backend receives: the names come from @SerializedName, the message subtype from the app's adapter. */
public class JsonModelsTest {

    // The Gson that DrotrRestApiService gives the messages API.
    private final Gson messagesGson = new GsonBuilder()
            .registerTypeAdapter(AbstractMessageRequest.class, new AbstractMessageTypeAdapter())
            .create();

    private JsonObject asMessageRequest(AbstractMessageRequest request) {
        return messagesGson.toJsonTree(request, AbstractMessageRequest.class).getAsJsonObject();
    }

    @Test
    public void messageRequestsCarryTheirSubtypeFields() {
        JsonObject text = asMessageRequest(new TextMessageRequest("p1", "bob@localhost", "hello"));
        assertEquals("{\"message\":\"hello\",\"id\":\"p1\",\"to\":\"bob@localhost\"}", text.toString());

        JsonObject sticker = asMessageRequest(new StickerMessageRequest("p2", "bob@localhost", "drotr_man", null, 7, 3, 0));
        assertEquals("drotr_man", sticker.get("box_name").getAsString());
        assertEquals("examplestudio", sticker.get("author").getAsString());
        assertEquals(7, sticker.get("sticker_id").getAsInt());
        assertEquals(3, sticker.get("price").getAsInt());
        assertEquals(0, sticker.get("free").getAsInt());
        assertEquals("p2", sticker.get("id").getAsString());
    }

    @Test
    public void pushRegistrationUsesTheServerNames() {
        JsonObject json = new Gson().toJsonTree(new PushRegisterModel("GCM", "tok", "u1", "151")).getAsJsonObject();
        assertEquals("{\"user_id\":\"u1\",\"app_version\":\"151\",\"provider\":\"GCM\",\"token\":\"tok\"}", json.toString());
    }
}
