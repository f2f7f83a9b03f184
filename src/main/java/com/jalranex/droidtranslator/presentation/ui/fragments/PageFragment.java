/*
 * Shows one sticker box as a three-column grid. newInstance stores the box name and a local flag
 * as arguments. onCreate reads them back and builds a StickerLoadPresenter with this fragment as
 * its StickerView. onViewCreated wires the RecyclerView and adapter, then asks the presenter to
 * load, and results come back through showStickers.
 */
package com.jalranex.droidtranslator.presentation.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.StickerModel;
import com.jalranex.droidtranslator.presentation.mvp.stickers.load.StickerLoadPresenter;
import com.jalranex.droidtranslator.presentation.mvp.stickers.load.StickerLoader;
import com.jalranex.droidtranslator.presentation.mvp.stickers.view.StickerView;
import com.jalranex.droidtranslator.presentation.ui.adapters.StickerListAdapter;
import com.jalranex.droidtranslator.presentation.ui.controls.StickerImageView;

import java.util.List;

public class PageFragment extends Fragment implements StickerView {


    private RecyclerView stickersList;
    private StickerListAdapter adapter;
    private StickerLoader presenter;

    public static PageFragment newInstance(String boxName, boolean isLocal) {
        Bundle args = new Bundle();
        PageFragment fragment = new PageFragment();
        args.putString("box_name", boxName);
        args.putBoolean("is_local", isLocal);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stays null unless the hosting activity implements StickerImageView.StickerClickListener.
     */
    private StickerImageView.StickerClickListener clickListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The click listener is taken from getActivity() only if it implements the interface; otherwise the
        // adapter receives null.
        if (getActivity() instanceof StickerImageView.StickerClickListener) {
            clickListener = (StickerImageView.StickerClickListener) getActivity();
        }
        Bundle args = getArguments();
        // Defaults used when no arguments were set: an empty box name and false. If arguments
        // exist but lack box_name, getString returns null instead.
        String boxName = "";
        boolean isLocal = false;
        if (args != null) {
            boxName = args.getString("box_name");
            isLocal = args.getBoolean("is_local", false);
        }
        // Created before the view so that onViewCreated can start loading.
        presenter = new StickerLoadPresenter(this, boxName, isLocal);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stickers_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        stickersList = view.findViewById(R.id.stickers_list);
        // GridLayoutManager with span count 3 lays the stickers out three per row.
        stickersList.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        adapter = new StickerListAdapter(clickListener);
        // Stable ids require the adapter to return a consistent getItemId for each sticker across
        // updates.
        adapter.setHasStableIds(true);
        stickersList.setAdapter(adapter);
        // Loading starts only after the adapter is attached, so showStickers has an adapter to
        // fill.
        presenter.loadStickers();
    }

    @Override
    public void showStickers(List<StickerModel> stickers) {
        // Depends on adapter, which is created in onViewCreated; a call before that point would
        // find it null.
        adapter.setStickers(stickers);
    }
}
