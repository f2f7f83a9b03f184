/*
 * Shows emojis in a six-column grid whose picks and backspace presses go to the hosting activity
 * as an EmojiPickerListener. The backspace button is hidden while the list scrolls forward and
 * shown again while it scrolls back. The view fields are assigned by the EmojiAttachFragment
 * subclass that newInstance returns, which then calls setupEmojiList.
 */
package com.jalranex.droidtranslator.presentation.ui.fragments;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.jalranex.droidtranslator.presentation.ui.controls.emoji.EmojiAdapter;
import com.jalranex.droidtranslator.presentation.ui.controls.emoji.EmojiPickerListener;
import com.jalranex.droidtranslator.presentation.ui.controls.emoji.EmojiRecyclerView;

@SuppressWarnings("deprecation")
public class EmojiFragment extends Fragment {
    EmojiRecyclerView emojiList;

    FloatingActionButton backspaceButton;

    /**
     * Returns the subclass that binds the views, with an empty argument bundle.
     */
    public static EmojiFragment newInstance() {
        Bundle args = new Bundle();
        EmojiFragment fragment = new EmojiAttachFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public EmojiFragment() {
    }

    /**
     * Casts the activity to EmojiPickerListener for both the adapter and the backspace click, so a
     * host activity that does not implement it causes a ClassCastException.
     */
    void setupEmojiList(){
        emojiList.setLayoutManager(new GridLayoutManager(getActivity(), 6));
        EmojiAdapter emojiAdapter = new EmojiAdapter(getActivity(), (EmojiPickerListener) getActivity());
        emojiList.setAdapter(emojiAdapter);

        backspaceButton.setOnClickListener(view -> ((EmojiPickerListener) getActivity()).onBackspaceClicked());
        emojiList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                Log.e("onScrolled", "dy: " + dy + "\n");

                // The scroll callback can run after onDestroyView has nulled the button, so it
                // stops early in that case.
                if (backspaceButton == null)
                    return;

                // Positive dy means scrolling toward the list end and hides a visible button;
                // negative dy shows it again; a dy of 0 changes nothing.
                if (dy > 0) {
                    if (backspaceButton.getVisibility() == View.VISIBLE) {
                        updateFabVisibility(backspaceButton, View.GONE);
                    }
                }
                if (dy < 0) {
                    if (backspaceButton.getVisibility() != View.VISIBLE) {
                        updateFabVisibility(backspaceButton, View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * The cast requires the button's parent to be a CoordinatorLayout. The anchor is cleared
     * before the visibility changes, so the button is no longer positioned against another view;
     * INVISIBLE is treated like GONE.
     */
    private void updateFabVisibility(FloatingActionButton fab, int visibility){
        CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
        p.setAnchorId(View.NO_ID);
        fab.setLayoutParams(p);

        switch (visibility) {
            case View.INVISIBLE:
            case View.GONE:
                fab.setVisibility(View.GONE);
                return;
            default:
                fab.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so its fields and onCreate state
        // persist while the views are rebuilt.
        setRetainInstance(true);
    }
}
