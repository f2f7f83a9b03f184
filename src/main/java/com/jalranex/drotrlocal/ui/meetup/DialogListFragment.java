/*
 * Shows the stored conversations in a RecyclerView, or an empty-state view when there are none,
 * and lets the host search, select and take selected conversations. Each onStart reloads the list
 * from DialogsRepository and builds a new ConversationAdapter over it. The load subscription lives
 * in a CompositeDisposable that is disposed in onDestroy. Both create buttons post
 * MessageCreateDialog on the default EventBus; the click listener from newInstance goes only to
 * the adapter.
 */
package com.jalranex.drotrlocal.ui.meetup;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalranex.drotrlocal.adapter.ConversationAdapter;
import com.jalranex.drotrlocal.data.DialogsRepository;
import com.jalranex.drotrlocal.helper.CommonHelper;
import com.jalranex.drotrlocal.model.ConversationWrapper;
import com.jalranex.drotrlocal.model.events.MessageCreateDialog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Presentation-слой: список диалогов (бесед).
 * Отображает беседы, поддерживает поиск, выбор и создание диалогов.
 */
public class DialogListFragment extends Fragment {

    TextView createDialogButton;
    RelativeLayout emptyView;
    RecyclerView dialogList;
    FloatingActionButton addButton;

    /**
     * adapter and conversations stay null until the first load succeeds. clearSelection,
     * exitSelectionMode and getSelectedConversations use them without a null check, so they need a
     * finished load.
     */
    private ConversationAdapter adapter;
    private List<ConversationWrapper> conversations;
    private ConversationAdapter.ConversationClickListener listener;
    /**
     * Holds the conversation load subscription, and disposables.dispose() is called on it in onDestroy().
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    public static DialogListFragment newInstance(
            ConversationAdapter.ConversationClickListener listener) {
        DialogListFragment fragment = new DialogListFragment();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.jalranex.drotrlocal.R.layout.fragment_dialogs_meetup, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        createDialogButton.setOnClickListener(v -> openNewDialog());
        addButton.setOnClickListener(v -> openNewDialog());
    }

    @Override
    public void onStart() {
        super.onStart();
        // setupList runs in onStart(), so every time onStart() runs the list is loaded again and a new adapter
        // is built.
        setupList();
    }

    /**
     * Calls enableSelection on the adapter; clearing the selection is done by exitSelectionMode.
     */
    public void clearSelection() {
        adapter.enableSelection();
    }

    public void exitSelectionMode() { adapter.clearSelection(); }

    /**
     * Besides returning the adapter's selected items, this removes them from conversations. Later
     * applySearch calls filter conversations, so they leave those items out.
     */
    public List<ConversationWrapper> getSelectedConversations() {
        List<ConversationWrapper> selectedItems = adapter.getSelectedItems();
        conversations.removeAll(selectedItems);
        return selectedItems;
    }

    /**
     * Filtering always starts from the full loaded list, so successive queries do not narrow each
     * other. dialogList.scrollToPosition(0) runs only when an adapter exists.
     */
    public void applySearch(String query) {
        List<ConversationWrapper> filteredList = searchConversations(conversations, query);
        if (adapter != null) {
            adapter.updateItems(filteredList);
            dialogList.scrollToPosition(0);
        }
    }

    private List<ConversationWrapper> searchConversations(List<ConversationWrapper> original, String query) {
        return CommonHelper.filterConversations(original, query);
    }

    private void openNewDialog() {
        EventBus.getDefault().post(new MessageCreateDialog());
    }

    private void setupList() {
        // The layout manager is replaced on every onStart along with the adapter.
        dialogList.setLayoutManager(new LinearLayoutManager(getContext()));
        loadConversations();
    }

    /**
     * On success the loaded list replaces conversations and a fresh adapter sorts it with the
     * default comparator. On error the stack trace is printed and the previous adapter, if any,
     * stays in place.
     */
    private void loadConversations() {
        disposables.add(DialogsRepository.instance()
                .loadConversations()
                .subscribe(loaded -> {
                            conversations = loaded;
                            adapter = new ConversationAdapter(conversations, ConversationWrapper.getDefaultComparator(), listener);
                            dialogList.setAdapter(adapter);
                            updateEmptyState();
                        },
                        Throwable::printStackTrace));
    }

    /**
     * With zero items, the list and the floating add button are hidden and the empty view is
     * shown; with any item it is the reverse.
     */
    private void updateEmptyState() {
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            dialogList.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            dialogList.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.VISIBLE);
        }
    }

    private void bindViews(View view) {
        createDialogButton = view.findViewById(com.jalranex.drotrlocal.R.id.tv_create_dialog);
        emptyView = view.findViewById(com.jalranex.drotrlocal.R.id.ui_no_dialogs);
        dialogList = view.findViewById(com.jalranex.drotrlocal.R.id.rv_dialogs);
        addButton = view.findViewById(com.jalranex.drotrlocal.R.id.fab);
    }

    @Override
    public void onDestroy() {
        // disposables.dispose() runs before super.onDestroy().
        disposables.dispose();
        super.onDestroy();
    }
}
