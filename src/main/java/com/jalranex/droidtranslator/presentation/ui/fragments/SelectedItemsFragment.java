/*
 * Displays a horizontal list of items of any type T and forwards add and remove calls to a
 * SelectedContactsAdapter. The edit-mode flag travels from newInstance through the arguments into
 * the adapter built in onCreateView. A ChatItemClickListener set before or after that point still
 * reaches the adapter.
 */
package com.jalranex.droidtranslator.presentation.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.presentation.ui.adapters.SelectedContactsAdapter;

public class SelectedItemsFragment<T> extends Fragment {
    private RecyclerView recyclerView;
    private SelectedContactsAdapter<T> adapter;

    public static <T> SelectedItemsFragment<T> newInstance(Boolean isEditMode) {
        SelectedItemsFragment<T> fragment = new SelectedItemsFragment<T>();
        Bundle bundle = new Bundle();
        // isEditMode is unboxed here, so passing null throws a NullPointerException.
        bundle.putBoolean("is_edit_mode", isEditMode);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout's root must itself be a RecyclerView, since the inflated view is cast
        // directly and returned as the fragment's view.
        recyclerView = (RecyclerView) inflater.inflate(R.layout.selected_contacts_fragment_layout, container, false);

        // Missing arguments or a missing key both give edit mode false.
        boolean isEditMode = getArguments() != null
                ? getArguments().getBoolean("is_edit_mode", false)
                : false;
        setupRecyclerView(isEditMode);

        return recyclerView;
    }

    private void setupRecyclerView(boolean isEditMode) {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        adapter = createAdapter(isEditMode);
        recyclerView.setAdapter(adapter);
    }

    private SelectedContactsAdapter<T> createAdapter(boolean isEditMode) {
        // Assigns the field as well as returning it; setupRecyclerView then assigns the same
        // adapter again.
        adapter = new SelectedContactsAdapter<T>(isEditMode);
        // The listener may still be null here; a later setListener call updates the adapter.
        adapter.setListener(listener);
        return adapter;
    }

    public void addItem(T item) {
        // addItem and removeItem need the adapter, which exists only after onCreateView has
        // run.
        adapter.addItem(item);
    }

    public void removeItem(T item) {
        adapter.removeItem(item);
    }

    public void setListener(ChatItemClickListener<T> listener) {
        this.listener = listener;
        // The null check lets setListener be called before onCreateView; the stored listener is
        // applied when the adapter is created.
        if (adapter != null) {
            adapter.setListener(listener);
        }
    }

    public interface ChatItemClickListener<T> {
        void onItemRemoved(T item);
        void onItemAdded(T item);
    }

    /**
     * Declared after its users but initialized at construction, so it is null until setListener is
     * called.
     */
    private ChatItemClickListener<T> listener = null;
}
