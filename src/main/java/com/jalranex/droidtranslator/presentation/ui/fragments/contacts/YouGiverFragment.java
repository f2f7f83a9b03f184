/*
 * Binds YouGiverBaseFragment's views. onCreate registers this fragment with an
 * OnViewChangedNotifier swapped in during super.onCreate, and onCreateView keeps or inflates
 * yougiver_fragment_layout as the root. onViewCreated then fires the notifier, so onViewChanged
 * looks up the pager, the dots and the two click areas, wires the clicks to onMakeGiftClicked and
 * onLearnMoreClicked, and finally calls setupViews. onDestroyView drops the root and the bound
 * view fields.
 */
package com.jalranex.droidtranslator.presentation.ui.fragments.contacts;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalranex.droidtranslator.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class YouGiverFragment extends YouGiverBaseFragment implements HasViews, OnViewChangedListener {
  /**
   * Held only between onCreateView and onDestroyView.
   */
  private View rootView_;

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Swaps in this fragment's notifier around super.onCreate so listeners registered meanwhile attach to
    // it; the previous notifier is restored afterwards.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    registerNotifier(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Returns null outside the view lifecycle, when rootView_ is null.
    return (rootView_ == null) ? null : (T) rootView_.findViewById(id);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView_ = super.onCreateView(inflater, container, savedInstanceState);
    if (rootView_ == null) {
      // Used only when the base class's onCreateView returns null.
      rootView_ = inflater.inflate(R.layout.yougiver_fragment_layout, container, false);
    }
    return rootView_;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    rootView_ = null;
    // Cleared so that the fragment keeps no destroyed views; onViewChanged assigns them again when
    // the view is recreated.
    viewPager = null;
    dotsTabLayout = null;
  }

  private void registerNotifier(Bundle bundle_) {
    // Registers with whichever notifier is current, which during onCreate is this fragment's own.
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Fires after super.onViewCreated, so rootView_ is set when onViewChanged runs its lookups.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    viewPager = ((ViewPager) hasViews.internalFindViewById(R.id.yougiver_view_pager));
    dotsTabLayout = ((TabLayout) hasViews.internalFindViewById(R.id.tl_dots));
    View viewMakeGift = hasViews.internalFindViewById(R.id.rl_make_gift);
    View viewLearnMore = hasViews.internalFindViewById(R.id.rl_learn_more);

    // If either click area is missing from the layout, it simply gets no listener.
    if (viewMakeGift != null) {
      viewMakeGift.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          YouGiverFragment.this.onMakeGiftClicked();
        }
      });
    }
    if (viewLearnMore != null) {
      viewLearnMore.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          YouGiverFragment.this.onLearnMoreClicked();
        }
      });
    }
    // Called last, because setupViews needs the viewPager and dotsTabLayout assigned above.
    setupViews();
  }
}
