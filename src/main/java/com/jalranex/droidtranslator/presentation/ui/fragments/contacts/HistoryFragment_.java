/*
 * Binds HistoryFragment's views through an OnViewChangedNotifier. onCreate registers this fragment
 * with its own notifier, swapped in for the duration of the call; onCreateView keeps the root
 * view, inflating history_fragment_layout if the parent returns none; and onViewCreated fires the
 * notifier, which calls onViewChanged and thus initViews. internalFindViewById looks up views
 * under the stored root, which is dropped in onDestroyView.
 */
package com.jalranex.droidtranslator.presentation.ui.fragments.contacts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalranex.droidtranslator.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class HistoryFragment_ extends HistoryFragment implements HasViews, OnViewChangedListener {
    /**
     * Held only between onCreateView and onDestroyView.
     */
    private View rootView_;

    /**
     * Each instance has its own notifier, so listeners are never shared between fragments.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this fragment's notifier around super.onCreate so listeners registered meanwhile
        // attach to it; the previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        registerNotifier(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView(), since rootView_ is null then.
        return (rootView_ == null) ? null : (T) rootView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        rootView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView_ == null) {
            // Used only when HistoryFragment's onCreateView returns null.
            rootView_ = inflater.inflate(R.layout.history_fragment_layout, container, false);
        }
        return rootView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView_ = null;
    }

    private void registerNotifier(Bundle bundle) {
        // Registers with whichever notifier is current, which during onCreate is this fragment's
        // own.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires after super.onViewCreated, with rootView_ already set, so lookups made from
        // onViewChanged can find views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        initViews();
    }
}
