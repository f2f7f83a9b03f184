/*
 * Shows one user's contact details for selection: the name, the avatar, and separate phone and
 * email lists. The User arrives as a parcelable argument, and onCreate hands it to a
 * ContactSelectionPresenterImpl with this fragment as its ContactSelectionView. onCreateView binds
 * the views, and onResume asks the presenter to load, which reports back through the show methods.
 * The lists passed to showItems are kept and handed back by the getters, along with the name field
 * and the user.
 */
package com.jalranex.droidtranslator.presentation.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.DataToSend;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.presentation.mvp.contactselection.ContactSelectionPresenter;
import com.jalranex.droidtranslator.presentation.mvp.contactselection.ContactSelectionPresenterImpl;
import com.jalranex.droidtranslator.presentation.mvp.contactselectionview.ContactSelectionView;
import com.jalranex.droidtranslator.presentation.ui.adapters.DataToSendAdapter;
import com.jalranex.droidtranslator.util.ImageLoader;

import java.util.List;

public class UserDetailsFragment extends Fragment implements ContactSelectionView {

    private static final String TAG = "ai";
    /**
     * The argument key is the TAG string with "extra_contact" appended.
     */
    public static final String EXTRA_CONTACT =  TAG + "extra_contact";

    /**
     * Null when the fragment was created without arguments.
     */
    private User user;

    private RecyclerView phonesRecycler;
    private RecyclerView emailsRecycler;
    private ProgressBar progressBar;

    private EditText nameEditText;
    private ImageView avatarView;

    private ContactSelectionPresenter presenter;
    private List<DataToSend> emailItems;
    private List<DataToSend> phoneItems;
    private TextView phoneTitle;
    private TextView emailTitle;

    public static UserDetailsFragment newInstance(User user) {
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_CONTACT, user);
        UserDetailsFragment fragment = new UserDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            user = getArguments().getParcelable(EXTRA_CONTACT);
        }
        // The presenter is built even when user is null, so it must cope with a null user.
        presenter = new ContactSelectionPresenterImpl(this, user);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.send_contact_fragment, container, false);
        // Each cast requires the view with that id in send_contact_fragment to be of the matching
        // type.
        phonesRecycler = (RecyclerView) view.findViewById(R.id.rv_phones);
        emailsRecycler = (RecyclerView) view.findViewById(R.id.rv_emails);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);

        nameEditText = (EditText) view.findViewById(R.id.et_user_name);
        avatarView = (ImageView) view.findViewById(R.id.avatar);

        phoneTitle = (TextView) view.findViewById(R.id.tv_title_phone);
        emailTitle = (TextView) view.findViewById(R.id.tv_title_email);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Contacts are loaded again on every onResume(), so the presenter's view callbacks can arrive
        // more than once.
        presenter.loadContacts();
    }

    @Override
    public void showItemsWithFlags(List<DataToSend> phones, List<DataToSend> emails, boolean phonesVisible, boolean emailsVisible) {
        if (phonesVisible) {
            phonesRecycler.setHasFixedSize(true);
            // Returning false from canScrollVertically stops the RecyclerView from scrolling its
            // rows vertically.
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity()) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
            phonesRecycler.setLayoutManager(layoutManager);
            // The second argument is true for phones and false for emails. Each row toggle calls
            // presenter.toggleItem with the row index and the same flag, so the presenter can tell
            // the two lists apart.
            DataToSendAdapter adapter = new DataToSendAdapter(phones, true,
                    index -> presenter.toggleItem(index, true));
            phonesRecycler.setAdapter(adapter);
        } else {
            // The visible branches never reset visibility. After a hidden call, a later visible
            // call fills the adapter while the views stay GONE.
            phonesRecycler.setVisibility(View.GONE);
            phoneTitle.setVisibility(View.GONE);
        }

        if (emailsVisible) {
            emailsRecycler.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity()) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
            emailsRecycler.setLayoutManager(layoutManager);
            DataToSendAdapter adapter = new DataToSendAdapter(emails, false,
                    index -> presenter.toggleItem(index, false));
            emailsRecycler.setAdapter(adapter);
        } else {
            emailsRecycler.setVisibility(View.GONE);
            emailTitle.setVisibility(View.GONE);
        }
    }

    @Override
    public void showProgress(boolean show) {
        // The views are null until onCreateView has run, so earlier calls are ignored.
        if (progressBar != null) {
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void showTitle(String title) {
        if (nameEditText != null) {
            // setText replaces any existing text, so repeated calls show only the latest title.
            nameEditText.setText(title);
        }
    }

    @Override
    public void showSubtitle(String thumbnailUrl) {
        // The given URL is loaded as the avatar image into avatarView through the shared
        // ImageLoader, with null as the third argument.
        ImageLoader.getInstance().loadProfileImage(thumbnailUrl, avatarView, null);
    }

    @Override
    public void showItems(List<DataToSend> phones, List<DataToSend> emails) {
        // Only stores references; nothing is drawn here. The getters return these same list
        // objects.
        this.emailItems = emails;
        this.phoneItems = phones;
    }

    /**
     * Returns whatever phone list showItems last stored, or null if it has not been called yet.
     */
    public List<DataToSend> getSelectedPhones() {
        return phoneItems;
    }

    public List<DataToSend> getSelectedEmails() {
        return emailItems;
    }

    public EditText getNameView() {
        return nameEditText;
    }

    public User getUser() {
        return user;
    }

}
