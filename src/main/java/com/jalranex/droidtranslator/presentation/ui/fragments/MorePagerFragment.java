/*
 * Fills a four-column grid with attachment actions. Each item pairs an icon, a label and a click
 * handler. Some handlers pass the click to the host activity through OnMoreItemClickListener.
 * Others start activities from the host activity with request codes 17, 18 and 1001, so their
 * results go to that activity rather than to this fragment. Before setupRecycler is called,
 * recyclerView must already be assigned.
 */
package com.jalranex.droidtranslator.presentation.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.AttachMoreItem;
import com.jalranex.droidtranslator.model.BaseMenuItem;
import com.jalranex.droidtranslator.presentation.ui.activities.LocationActivity;
import com.jalranex.droidtranslator.presentation.ui.activities.SendContactActivity;
import com.jalranex.droidtranslator.presentation.ui.adapters.MoreItemAdapter;
import com.jalranex.droidtranslator.presentation.ui.dialog.LoginConfirmDialog;
import com.jalranex.droidtranslator.util.AnalyticsTracker;
import com.jalranex.droidtranslator.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class MorePagerFragment extends Fragment {

    /**
     * Must be assigned before setupRecycler runs, because it is used there directly.
     */
    RecyclerView recyclerView;

    private GridLayoutManager gridLayoutManager;
    private MoreItemAdapter adapter;

    /**
     * Stays 0 when there are no arguments or the key is missing.
     */
    private int extraPosition;

    /**
     * Null when the host does not implement the interface. The delegating items then do nothing
     * when tapped.
     */
    private OnMoreItemClickListener listener = null;

    public interface OnMoreItemClickListener {
        void onTakePhoto();

        void onSendGift();

        void onMakeCall();

        void onPickPhotoVideo();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface is accepted silently, unlike the host check
        // in LocationFragment.
        if (context instanceof OnMoreItemClickListener) {
            listener = (OnMoreItemClickListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("attach_test", "MorePagerFragment : onCreate");
        if (getArguments() != null) {
            extraPosition = getArguments().getInt("MorePagerFragment.ExtraPosition", 0);
        }
    }


    void setupRecycler() {
        // With four columns, the seven items fill one full row and three cells of a second row.
        gridLayoutManager = new GridLayoutManager(getContext(), 4);
        recyclerView.setLayoutManager(gridLayoutManager);
        adapter = new MoreItemAdapter(getContext(), buildAttachItems());
        recyclerView.setAdapter(adapter);
    }


    private List<BaseMenuItem> buildAttachItems() {
        // List order is grid order: call, photo/video, file and take photo in the first row, then
        // contact, gift and location in the second.
        List<BaseMenuItem> items = new ArrayList<>();
        items.add(new AttachMoreItem(R.drawable.ic_call_icon_blue, "Make a call", makeCallClick));
        items.add(new AttachMoreItem(R.drawable.ic_attach_photo, "Photo/Video", photoVideoClick));
        items.add(new AttachMoreItem(R.drawable.ic_attach_file, getString(R.string.btn_more_file_title), chooseFileClick));
        items.add(new AttachMoreItem(R.drawable.ic_attach_camera, "Take a photo", takePhotoClick));
        items.add(new AttachMoreItem(R.drawable.ic_attach_send_contact, getString(R.string.btn_more_contact_title), contactClick));
        items.add(new AttachMoreItem(R.drawable.ic_attach_gift, "Send a gift", sendGiftClick));
        items.add(new AttachMoreItem(R.drawable.ic_attach_location, getString(R.string.btn_more_location_title), locationClick));
        return items;
    }


    /**
     * The handler fields are set when the fragment is constructed, so they exist before
     * buildAttachItems uses them. They read listener at click time, which picks up a host that was
     * attached later.
     */
    private View.OnClickListener takePhotoClick = (v) -> {
        if (listener != null) {
            listener.onTakePhoto();
        }
    };

    private View.OnClickListener sendGiftClick = (v) -> {
        if (listener != null) {
            listener.onSendGift();
        }
    };


    private View.OnClickListener comingSoonClick = (v) -> {
        showComingSoonDialog();
    };

    private View.OnClickListener photoVideoClick = (v) -> {
        if (listener != null) {
            listener.onPickPhotoVideo();
        }
    };

    private View.OnClickListener chooseFileClick = (v) -> {
        openFilePicker();
    };

    private View.OnClickListener locationClick = (v) -> {
        // With no network, a toast is shown and LocationActivity is not started.
        if (!NetworkUtils.isNetworkAvailable()) {
            Toast.makeText(getActivity(), R.string.error_no_connection_message, Toast.LENGTH_LONG).show();
        } else {
            Intent contactPickerIntent = new Intent(getActivity(), LocationActivity.class);
            // Started from the activity with code 17, so the result is delivered to the activity's
            // onActivityResult.
            getActivity().startActivityForResult(contactPickerIntent, 17);
        }
    };

    private View.OnClickListener makeCallClick = (v) -> {
        if (listener != null) {
            listener.onMakeCall();
        }
    };


    private View.OnClickListener contactClick = (v) -> {
        Intent contactPickerIntent = new Intent(getActivity(), SendContactActivity.class);
        // Uses request code 18, and the result goes to the host activity.
        getActivity().startActivityForResult(contactPickerIntent, 18);
    };


    public void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");  // it will show all file non just image files, for images use image/*
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // A device-specific file-picker action, offered in addition to the generic picker when
        // something on the device handles it.
        Intent samsungFileIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        samsungFileIntent.putExtra("CONTENT_TYPE", "*/*");
        samsungFileIntent.addCategory(Intent.CATEGORY_DEFAULT);

        Intent actualIntent;

        PackageManager manager = getActivity().getPackageManager();

        // If the device-specific picker resolves, the chooser offers it and also the generic
        // intent as an initial choice; otherwise only the generic picker is offered.
        if (manager.resolveActivity(samsungFileIntent, 0) != null) {
            actualIntent = Intent.createChooser(samsungFileIntent, getString(R.string.open_file_toolbar_title));
            actualIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intent});
        } else {
            actualIntent = Intent.createChooser(intent, getString(R.string.open_file_toolbar_title));
        }

        try {
            // The event is sent before the launch, so it is recorded even when no activity can
            // handle the intent.
            AnalyticsTracker.getInstance().sendEvent("chat", "ChooseFile", "SendFile");
            getActivity().startActivityForResult(actualIntent, 1001);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.error_no_file_manager, Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * The dialog's confirm button only dismisses it.
     */
    private void showComingSoonDialog() {
        final LoginConfirmDialog exitDialog = new LoginConfirmDialog(getContext(), R.string.cancel, getString(R.string.coming_soon));
        exitDialog.setConfirmListener(view -> {
            exitDialog.dismiss();
        });
        exitDialog.show();
    }
}
