/*
 * Renders a location message as a small map with a pin, the translated address text and the sender
 * avatar or status icon, and opens an external map app on tap. The MapView gets onCreate in the
 * constructor and onStart and onResume on the first bind, and its GoogleMap arrives
 * asynchronously. Later binds reuse that map by clearing it and redrawing the pin and camera. Long
 * press and click go to the event and state listeners with the message from the last bind.
 */
package com.jalranex.droidtranslator.presentation.ui.chat;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.AbstractMessage;
import com.jalranex.droidtranslator.model.LocationMessage;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.util.ImageLoader;
import com.jalranex.droidtranslator.util.MapBoundsCalculator;
import com.jalranex.droidtranslator.util.MessageStatusHelper;

public class LocationMessageViewHolder extends MessageViewHolder<LocationMessage> {

    private LocationMessage location;

    private TextView senderNameView;

    private GoogleMap map;
    private final View clickView;
    private final TextView addressView;
    private MapView mapView;

    public LocationMessageViewHolder(View itemView) {
        super(itemView);
        // The location_indicator view serves as the sender avatar for incoming messages and as the
        // status icon for outgoing ones.
        setStatusIcon((ImageView) itemView.findViewById(R.id.location_indicator));
        setSelectButton((ToggleButton) itemView.findViewById(R.id.chat_item_checked_toggle));
        setDateView((TextView) itemView.findViewById(R.id.in_location_current_day));
        addressView = (TextView) itemView.findViewById(R.id.location_address);
        mapView = (MapView) itemView.findViewById(R.id.location_map_view);
        clickView = itemView.findViewById(R.id.location_click_view);
        setTimeView((TextView) itemView.findViewById(R.id.in_location_send_date_tv));
        senderNameView = (TextView) itemView.findViewById(R.id.sender_name);

        if (mapView != null) {
            // MapView needs its lifecycle calls forwarded by hand, and onCreate runs once here.
            // loadMap uses mapView without a null check, so bind needs the view to be present.
            mapView.onCreate((Bundle) null);
        }
        if (clickView != null) {
            clickView.setOnTouchListener(getTouchListener());
        }
    }

    @Override
    public void bind(LocationMessage message, User contact) {
        this.location = message;
        if (this.location.getDirection() == AbstractMessage.Direction.Incoming) {
            // contact must be non-null for incoming group messages, whose peer id starts with
            // group_.
            if (this.location.getPeerId().startsWith("group_")) {
                senderNameView.setText(contact.getName());
                senderNameView.setVisibility(View.VISIBLE);
            } else {
                senderNameView.setVisibility(View.GONE);
            }
        }
        updateDateHeader(this.location);
        bindSender(contact);
        setTimeText(this.location, getTimeView());
        addressView.setText(this.location.getTranslatedText());
        updateSelectButton(this.location);
        loadMap();

        setClickListeners(this.location);
        applyTextSize(this.location);
    }

    protected void applyTextSize(LocationMessage message) {
        // -1 means no custom size, so the layout's text size stays.
        if (message.getTextSize() != -1) {
            addressView.setTextSize(message.getTextSize());
        }
    }

    private void setClickListeners(LocationMessage message) {
        itemView.setOnLongClickListener(v -> {
            if (getEventListener() != null) {
                getEventListener().onLongClick(message, getLayoutPosition());
            }
            return true;
        });

        itemView.setOnClickListener(v -> {
            if (getEventListener() != null) {
                getEventListener().onClick(message, getLayoutPosition());
            }
        });
    }

    @Override
    protected void onItemLongPress() {
        super.onItemLongPress();
        if (getStateListener() != null) {
            getStateListener().onMessageClick(location);
        }
    }

    @Override
    protected void onItemTap() {
        // Base tap handling runs first, then the map app opens.
        super.onItemTap();
        openInMaps(itemView);
    }

    @Override
    protected int getStateIcon(int state) {
        return MessageStatusHelper.getStatusIconForType(state, "location");
    }

    private void loadMap() {
        // map stays null until the async callback runs, so a second bind before then takes this
        // branch again and repeats onStart and getMapAsync.
        if (map == null) {
            mapView.onStart();
            LatLng mapLatLng = new LatLng(
                    location.getLatitude(),
                    location.getLongitude()
            );

            // The callback uses the coordinates captured above, not those of a message bound
            // later.
            mapView.getMapAsync(googleMap -> {
                map = googleMap;
                MapsInitializer.initialize(mapView.getContext());
                mapView.onResume();
                map.getUiSettings().setZoomControlsEnabled(false);
                map.getUiSettings().setCompassEnabled(false);
                map.getUiSettings().setMapToolbarEnabled(false);
                map.addMarker(new MarkerOptions()
                        .position(mapLatLng)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_big))
                );
                int margin = itemView.getContext()
                        .getResources()
                        .getDimensionPixelSize(R.dimen.map_inset_margin);

                // The camera fits bounds that MapBoundsCalculator computes around the point with
                // the value 1000.0, inset by map_inset_margin pixels on each side.
                CameraUpdate update = CameraUpdateFactory.newLatLngBounds(
                        MapBoundsCalculator.boundsAround(mapLatLng, 1000.0), margin);
                map.moveCamera(update);
            });

        } else {
            LatLng mapLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            // Clearing removes the previous message's marker before the new pin is added.
            map.clear();
            map.addMarker(new MarkerOptions()
                    .position(mapLatLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_big))
            );
            int margin = itemView.getContext()
                    .getResources()
                    .getDimensionPixelSize(R.dimen.map_inset_margin);
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(
                    MapBoundsCalculator.boundsAround(mapLatLng, 1000.0), margin));
        }
        // Set on every bind so gestures refer to the current message.
        setGestureListener(new MessageGestureListener(location));
    }

    private void bindSender(User sender) {
        setContact(sender);
        if (location.getDirection() == AbstractMessage.Direction.Incoming) {
            // The avatar loads by sender id here, so sender must be non-null for incoming
            // messages.
            ImageLoader.getInstance().loadUserAvatar(
                    sender.getUserId(), getStatusIcon());
            getStatusIcon().setOnClickListener(v -> {
                invokeContactCallback();
            });
        } else {
            updateState(location.getState());
        }
    }

    private void openInMaps(View view) {
        // Example: latitude 52.5 and longitude 13.4 give geo:0,0?q=52.5,13.4, which asks the map
        // app to search for that point.
        String uri = "geo:0,0?q=" + location.getLatitude() + "," + location.getLongitude();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting only when an activity resolves the intent avoids ActivityNotFoundException on
        // devices without a map app.
        if (intent.resolveActivity(view.getContext().getPackageManager()) != null) {
            view.getContext().startActivity(intent);
        }
    }

}
