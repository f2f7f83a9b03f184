/*
 * Tests sending a location from the attach grid, with AnsweringGeocoder standing in for the device
 * geocoder. The map is moved to 54.32, 10.14, and the test waits for the place card and checks the
 * address lines before sending. The activity result is fed back to the chat, and the test checks
 * the backend's coordinates and the chat row. A long press then offers Share, whose intent carries
 * a street-view URI with the same point.
 */
package com.jalranex.droidtranslator.presentation.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.AbstractMessage;
import com.jalranex.droidtranslator.presentation.ui.activities.ChatActivity;
import com.jalranex.droidtranslator.presentation.ui.activities.LocationActivity;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import stub.backend.State;

/** From the chat screen's attach grid ("Location"). */
public class LocationTest extends AttachStand {

    /** Attach grid "Location", the map moved to a place the geocoder names, Send: the chat shows it and the peer gets it. */
    @Test
    @Config(shadows = DeviceStands.AnsweringGeocoder.class)
    public void chosenPlaceIsSentAsLocation() throws Exception {
        State.User peer = peer("Dieter", "de");
        ChatActivity chat = openChat(peer);
        Intent pick = attach(chat, "Location");
        // The cast gives access to the support fragment manager that holds the map fragment.
        FragmentActivity place = (FragmentActivity) show(pick);
        assertEquals(LocationActivity.class, place.getClass());
        ((SupportMapFragment) place.getSupportFragmentManager().findFragmentById(R.id.location_fragment))
                .getMapAsync(map -> map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(54.32, 10.14), 15)));
        View card = place.findViewById(R.id.selected_place_container);
        // The card turns visible once the map move and the geocoder answer have been handled; TRUE
        // or null lets await poll it.
        await(() -> card.getVisibility() == View.VISIBLE ? Boolean.TRUE : null);
        // AnsweringGeocoder's fields yield "Harbour Street, 12" and "Kiel, Germany" as the card's
        // first two texts.
        assertEquals(Arrays.asList("Harbour Street, 12", "Kiel, Germany"), texts(card).subList(0, 2));
        place.findViewById(R.id.btn_send_location).performClick();
        // Robolectric does not deliver activity results by itself, so LocationActivity's result
        // code and intent are handed to the chat here.
        Shadows.shadowOf(chat).receiveResult(pick, Shadows.shadowOf(place).getResultCode(), Shadows.shadowOf(place).getResultIntent());

        AbstractMessage sent = assertSent(peer, null);
        JsonObject posted = backendMessage(sent.getPacketId());
        // The coordinates posted to the backend must match the camera target within 1e-9.
        assertEquals(54.32, posted.get("lat").getAsDouble(), 1e-9);
        assertEquals(10.14, posted.get("lon").getAsDouble(), 1e-9);
        RecyclerView list = chat.findViewById(R.id.chat_recycler_view);
        // The sent location is the chat's only row.
        await(() -> list.getChildCount() == 1 ? Boolean.TRUE : null);
        assertTrue(list.getChildViewHolder(list.getChildAt(0)) instanceof LocationMessageViewHolder);
        assertTrue(texts(list.getChildAt(0)).contains("Harbour Street, 12"));

        // a long press on the row offers Share, which opens the sent place in the maps app
        View map = list.getChildAt(0).findViewById(R.id.location_click_view);
        // A long press is simulated by a down event, one second of main-looper time so the
        // long-press delay passes, and an up event at the same point stamped 1000 ms later.
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
        // getLatestDialog gives null until a dialog is shown, which makes it usable with await.
        Dialog actions = await(ShadowDialog::getLatestDialog);
        row(actions.findViewById(R.id.action_dialog_recycler_view), "Share").performClick();
        // The Share entry starts an intent whose data is a street-view URI built from the sent
        // latitude and longitude.
        assertEquals("google.streetview:cbll=54.32,10.14", Shadows.shadowOf(chat).getNextStartedActivity().getDataString());
    }
}
