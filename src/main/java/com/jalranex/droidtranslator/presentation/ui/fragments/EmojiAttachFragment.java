/*
 * Binds EmojiFragment's two views from chat_attach_emoji_layout and then sets up the emoji grid.
 * onCreate installs this fragment's own view-change notifier while init_ registers the fragment
 * and super.onCreate runs, then restores the previous notifier. onViewCreated fires the notifier,
 * so onViewChanged looks up the list and the backspace button and calls setupEmojiList. Because
 * the base class retains its instance, the same object and its registration are reused, and it
 * rebinds new views after a configuration change.
 */
package com.jalranex.droidtranslator.presentation.ui.fragments;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.presentation.ui.controls.emoji.EmojiRecyclerView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EmojiAttachFragment
    extends EmojiFragment
    implements HasViews, OnViewChangedListener
{


    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Null before onCreateView and after onDestroyView.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base classes leave onCreateView at the Fragment default of null, so the emoji layout
        // is inflated here.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.chat_attach_emoji_layout, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        emojiList = null;
        // Nulling backspaceButton is what the scroll callback checks for.
        backspaceButton = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        emojiList = ((EmojiRecyclerView) hasViews.internalFindViewById(R.id.emoji_list_view));
        backspaceButton = ((FloatingActionButton) hasViews.internalFindViewById(R.id.btn_emoji_backspace));
        // Must follow the lookups, because setupEmojiList dereferences both fields.
        setupEmojiList();
    }

}
