/*
 * Runs the contact picker that handles shared content, message forwarding, picking a single user
 * and group creation. onCreate builds the list, the toolbar search and the selected-items
 * fragment. It then turns the launching intent into a ForwardModel and gives it to
 * ForwardPresenter, which calls back through the ForwardView methods: showChats fills the adapter
 * and showOptions sets single or multi selection. Selection changes flow through selectionListener
 * into the selected-items fragment and the toolbar header. The accept button and a granted storage
 * permission both hand the adapter's current selection to presenter.forwardTo.
 */
package com.jalranex.droidtranslator.presentation.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.callbacks.ItemListener;
import com.jalranex.droidtranslator.model.ChatsSelectionModel;
import com.jalranex.droidtranslator.presentation.mvp.forward.ForwardModel;
import com.jalranex.droidtranslator.presentation.mvp.forward.ForwardPresenter;
import com.jalranex.droidtranslator.presentation.mvp.forward.ForwardView;
import com.jalranex.droidtranslator.presentation.ui.adapters.ChatsAdapter;
import com.jalranex.droidtranslator.presentation.ui.adapters.items.ChatItem;
import com.jalranex.droidtranslator.presentation.ui.fragments.SelectedItemsFragment;
import com.jalranex.droidtranslator.services.DrotrService_;
import com.jalranex.droidtranslator.util.AppPreferences;

import java.util.ArrayList;

public class SelectContactsActivity extends AppCompatActivity implements ForwardView, ChatsAdapter.ChatsAdapterListener {

    private static final String TAG = "TAG_" + SelectContactsActivity.class.getSimpleName();

    private EditText searchEditText;
    /**
     * Set in showSending and reused across recreation through its fragment tag; the selection
     * callbacks null-check it before use.
     */
    private SelectedItemsFragment<ChatItem> selectedUsersFragment;
    private View acceptButton;
    private TextView titleView;

    private InputMethodManager inputMethodManager;
    /**
     * Looked up in showSending; updateSelectionHeader shows it only while at least one chat is
     * selected.
     */
    private View selectedUsersContainer;

    private RecyclerView contactsList;
    private ChatsAdapter adapter;
    private StickyRecyclerHeadersDecoration itemDecoration;

    private ForwardPresenter presenter;

    /**
     * Stored by showOptions from the presenter's answer.
     */
    public boolean singleSelection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.select_contacts_activity_layout);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        contactsList = (RecyclerView) findViewById(R.id.usersList);
        contactsList.setLayoutManager(new LinearLayoutManager(this));

        // setupAdapter adds the sticky-header decoration to contactsList, so the layout manager
        // must be set first and the adapter attached right after.
        setupAdapter();
        contactsList.setAdapter(adapter);

        setupToolbarAndSearch();

        // Runs before the presenter exists, so selectedUsersFragment and selectedUsersContainer
        // are in place before any selection callback can reach them.
        showSending();

        presenter = new ForwardPresenter(this, parseRequestFromIntent());
        // An empty query asks the presenter for the initial, unfiltered list.
        presenter.search("");
    }

    protected void setupAdapter() {
        // Sticky headers are drawn from this adapter, so it must serve as both list adapter and
        // header source.
        adapter = new ChatsAdapter(201, true);
        itemDecoration = new StickyRecyclerHeadersDecoration(adapter);
        contactsList.addItemDecoration(itemDecoration);

        // Only whole-data changes (notifyDataSetChanged, such as in setLoading and showOptions)
        // clear the cached sticky headers; item-range notifications do not reach onChanged.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                SelectContactsActivity.this.itemDecoration.invalidateHeaders();
            }
        });
    }

    /**
     * Branches are tried in order: single share, multiple share, forwarded message ids, then the
     * default picker. Example: newSingleUserIntent sets no action and no id list and does select a
     * single user, so no branch runs and the model keeps only the values read from extras.
     */
    private ForwardModel parseRequestFromIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // The flag is added to the incoming intent only on Android N (API 24) and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        ForwardModel model = new ForwardModel();

        // Defaults when an extra is absent: recent chats shown, multi-user selection, no selection
        // actions.
        model.setIgnoredUsers(intent.getStringArrayListExtra("ignored_users"));

        model.setShowRecentChats(intent.getBooleanExtra("SHOW_RECENTLY_CONTACTS", true));
        model.setSelectSingleUser(intent.getBooleanExtra("SELECT_SINGLE_USER", false));
        model.setShowSelectionActions(intent.getBooleanExtra("SHOW_SELECTION_ACTIONS", false));

        // A share with a null MIME type skips both share branches and falls to the later checks.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            // Any single share shows recent chats, whatever the extra asked for.
            model.setShowRecentChats(true);
            if ("text/plain".equals(type)) {
                model.setText(intent.getStringExtra(Intent.EXTRA_TEXT));
            } else if (type.startsWith("image/")) {
                model.setImageUri((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
            } else {
                model.setFileUri((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
            }

            model.setForwarding(true);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)
                && type != null) {
            if (type.startsWith("image/")) {
                model.setImageUris(intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
            } else {
                model.setFileUris(intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
            }

            model.setForwarding(true);
        } else if (intent.hasExtra("MESSAGES_ID_LIST")) {
            model.setMessageIds(intent.getStringArrayListExtra("MESSAGES_ID_LIST"));
            // Forwarding is turned on only for a non-null, non-empty id list; an empty list leaves
            // the picker without anything to forward.
            model.setForwarding(model.getMessageIds() != null && !model.getMessageIds().isEmpty());
        } else if (!model.isSelectSingleUser()) {
            model.setForwarding(false);
            model.setShowSelectionActions(true);
        }

        return model;
    }

    /**
     * No action is set, so parseRequestFromIntent takes the message-id branch.
     */
    public static Intent newMessagesIntent(Context context, ArrayList<String> messagesIdList) {
        Intent i = new Intent(context, SelectContactsActivity.class);
        i.putExtra("MESSAGES_ID_LIST", messagesIdList);

        return i;
    }

    /**
     * The chosen login is returned through setResult in onChatClicked. Users in ignoredUsers
     * are passed to the model as ignored.
     */
    public static Intent newSingleUserIntent(Context context, ArrayList<String> ignoredUsers) {
        Intent i = new Intent(context, SelectContactsActivity.class);
        i.putExtra("SELECT_SINGLE_USER", true);
        i.putExtra("ignored_users", ignoredUsers);
        i.putExtra("SHOW_RECENTLY_CONTACTS", false);
        return i;
    }

    /**
     * With no action, no id list and multi selection, parsing reaches the last branch, which sets
     * selection actions on again and forwarding off.
     */
    public static Intent newSelectionActionsIntent(Context context) {
        Intent i = new Intent(context, SelectContactsActivity.class);
        i.putExtra("SHOW_SELECTION_ACTIONS", true);
        i.putExtra("SHOW_RECENTLY_CONTACTS", false);
        return i;
    }

    public void onSelectionActionsClick(View v) {
        // Every clicked view id falls to default, so any selection-action view opens group
        // creation.
        switch (v.getId()) {
            default:
                startActivity(new Intent(this, CreateGroupActivity.class));
                break;
        }
    }

    private void setupToolbarAndSearch() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The toolbar's own title is hidden; titleView shows the selection count or the
            // prompt.
            getSupportActionBar().setTitle((CharSequence) null);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        View clearButton = findViewById(R.id.btn_search_clear);
        // Reads searchEditText when clicked; it is assigned later in this method, before any click
        // can happen.
        clearButton.setOnClickListener(view -> {
            searchEditText.setText("");
        });
        setupAcceptButton();

        titleView = (TextView) findViewById(R.id.toolbar_title);
        searchEditText = (EditText) findViewById(R.id.search_edit_text);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke sends the full current text to the presenter, which answers
                // through showChats.
                presenter.search(s.toString());
                // The clear button stays hidden while the query is empty.
                clearButton.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Returning true marks every IME action as handled, so the keyboard's action key does
        // nothing further.
        searchEditText.setOnEditorActionListener((textView, i, keyEvent) -> {
            return true;
        });


    }

    @Override
    public void showFileError() {
        Toast.makeText(this, R.string.error_wrong_file, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showChats(ChatsSelectionModel selectionModel) {
        // Guards calls that arrive before the adapter is built.
        if (adapter != null) {
            adapter.setItems(selectionModel.getRecentItems(), selectionModel.getSortedItems());
        }
    }

    @Override
    public void setLoading(boolean loading) {
        adapter.setMultiSelection(loading);
        adapter.startSelection();

        // The selection listener is attached here, so selection changes reach the header and
        // fragment only after the presenter has called this.
        adapter.setSelectionListener(selectionListener);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showOptions(boolean singleSelection, boolean showSelectionActions) {
        // Single selection turns off multi selection in the adapter.
        adapter.setMultiSelection(!singleSelection);
        this.singleSelection = singleSelection;
        // With selection actions, taps go to onChatClicked, which returns the login as the
        // activity result; otherwise a tap opens a chat between the current user and that login.
        if (showSelectionActions) {
            adapter.setChatsAdapterListener(this);
        } else {
            adapter.setChatsAdapterListener(item -> {
                ChatActivity.start(this, AppPreferences.getCurrentUser(this), item.getLogin());
            });
        }
        adapter.notifyDataSetChanged();
    }

    private void updateSelectionHeader(int selectionCount) {
        // Example: a count of 3 shows the accept button and the selected_contact string formatted
        // with 3; a count of 0 restores the select_the_contact prompt and hides the button.
        if (selectionCount > 0) {
            acceptButton.setVisibility(View.VISIBLE);
            titleView.setText(String.format(getResources().getString(R.string.selected_contact), selectionCount));

            if (selectedUsersContainer != null) selectedUsersContainer.setVisibility(View.VISIBLE);
        } else {
            acceptButton.setVisibility(View.GONE);
            titleView.setText(R.string.select_the_contact);

            if (selectedUsersContainer != null) selectedUsersContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Reuses the SelectedItemsFragment already added under its tag, or creates a new one, and
     * stores it as the one the selection callbacks update.
     */
    @Override
    public void showSending() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        this.selectedUsersFragment = (SelectedItemsFragment<ChatItem>) getSupportFragmentManager().findFragmentByTag("FRAGMENTS_TRANSACTION");
        // Without a saved fragment, a new one is created and added under the same tag so that a
        // later call can find it.
        if (this.selectedUsersFragment == null) {
            this.selectedUsersFragment = SelectedItemsFragment.newInstance(true);
            transaction.add(R.id.selected_users_container, this.selectedUsersFragment, "FRAGMENTS_TRANSACTION");
        }

        selectedUsersContainer = findViewById(R.id.selected_users_container);

        // Committed even when no fragment was added, leaving the transaction empty.
        transaction.commit();
    }

    private void setupAcceptButton() {
        acceptButton = findViewById(R.id.toolbar_btn_accept);
        acceptButton.setOnClickListener(view -> {
            String myLogin = AppPreferences.getCurrentUser(SelectContactsActivity.this);
            // Sends the adapter's current selection on behalf of the logged-in user; the presenter
            // decides what is forwarded from the parsed model.
            presenter.forwardTo(myLogin, adapter.getSelectedItems());
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void openChat(String myId, String withId) {
        ChatActivity.start(SelectContactsActivity.this, myId, withId);
    }

    @Override
    public void onMultipleSent() {
        startActivity(new Intent(this, MainActivity.class));
    }

    @Override
    public void showPermissionDenied() {
        // Asks for storage read and write access; the answer comes back in
        // onRequestPermissionsResult.
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1790);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, which is the READ_EXTERNAL_STORAGE entry from
        // showPermissionDenied, and the request code is not compared.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            String myId = AppPreferences.getCurrentUser(this);
            // On a grant, the forward is retried with whatever is selected now.
            presenter.forwardTo(myId, adapter.getSelectedItems());
        } else {
            Toast.makeText(this, R.string.no_permission_storage, Toast.LENGTH_LONG).show();
        }
    }

    private ItemListener<ChatItem> selectionListener = new ItemListener<ChatItem>() {
        @Override
        public void onAdd(ChatItem item, int selectionCount) {
            if (selectedUsersFragment != null) {
                // The fragment's click listener is set again on each add so removals from the
                // fragment reach the adapter.
                selectedUsersFragment.setListener(fragmentListener);
                selectedUsersFragment.addItem(item);
            }
            updateSelectionHeader(selectionCount);
        }

        @Override
        public void onRemove(ChatItem item, int selectionCount) {
            if (selectedUsersFragment != null) {
                selectedUsersFragment.removeItem(item);
            }
            updateSelectionHeader(selectionCount);
        }

        @Override
        public void onClear() {

        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Started on every resume, not only the first.
        startService(new Intent(this, DrotrService_.class));
    }

    @Override
    public void onChatClicked(ChatItem chatItem) {
        Intent data = new Intent();
        // The caller reads the chosen login from the "user_login" extra.
        data.putExtra("user_login", chatItem.getLogin());
        setResult(RESULT_OK, data);
        finish();
    }

    private SelectedItemsFragment.ChatItemClickListener<ChatItem> fragmentListener = new SelectedItemsFragment.ChatItemClickListener() {
        @Override
        public void onItemRemoved(Object view) {
            removeItem((ChatItem) view);
        }

        @Override
        public void onItemAdded(Object view) {
            addItem((ChatItem) view);
        }

        public void addItem(ChatItem item) {

        }

        public void removeItem(ChatItem item) {
            // Removing a chip from the selected-items fragment deselects that chat in the list.
            adapter.deselect(item);
        }
    };
}
