/*
 * Shows location search results as a clickable list. setLocations replaces the backing list and
 * refreshes the whole RecyclerView. Each row inflates location_search_item and shows a location's
 * address and city, and a tap on a row passes that SearchLocation to the listener given to the
 * constructor. SearchLocation is a plain holder of address, city and name strings.
 */
package com.jalranex.droidtranslator.presentation.ui.adapters.location;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalranex.droidtranslator.R;

import java.util.ArrayList;
import java.util.List;

public class LocationSearchAdapter extends RecyclerView.Adapter<LocationSearchAdapter.LocationViewHolder> {

    public interface OnLocationSelectedListener {
        void onLocationSelected(SearchLocation location);
    }

    private List<SearchLocation> locations = new ArrayList<>();
    private OnLocationSelectedListener listener;

    class LocationViewHolder extends RecyclerView.ViewHolder {
        TextView addressView;
        TextView cityView;

        LocationViewHolder(View itemView) {
            super(itemView);
            addressView = (TextView) itemView.findViewById(R.id.search_address);
            cityView = (TextView) itemView.findViewById(R.id.search_city);
        }

        void bind(SearchLocation location) {
            addressView.setText(location.address);
            cityView.setText(location.city);
            // The listener is attached on every bind, so a recycled row always reports the
            // location it currently shows; a null listener makes taps do nothing.
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onLocationSelected(location);
                }
            });
        }
    }

    /**
     * Keeps the passed list itself rather than a copy, so getItemCount and onBindViewHolder read
     * whatever it holds; it must not be null because getItemCount calls size on it.
     */
    public void setLocations(List<SearchLocation> locations) {
        this.locations = locations;
        notifyDataSetChanged();
    }

    public LocationSearchAdapter(OnLocationSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LocationViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.location_search_item, parent, false));
    }

    @Override
    public void onBindViewHolder(LocationViewHolder holder, int position) {
        holder.bind(locations.get(position));
    }

    @Override
    public int getItemCount() {
        return locations.size();
    }

    /**
     * The adapter displays only address and city; name travels with the object handed to the
     * listener.
     */
    public static class SearchLocation {
        private String address;
        private String city;
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public String getAddress() {
            return address;
        }

        public String getCity() {
            return city;
        }
    }
}
