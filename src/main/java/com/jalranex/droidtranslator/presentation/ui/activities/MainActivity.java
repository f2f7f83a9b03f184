/*
 * Hosts the main screen: bottom-navigation tabs that swap fragments into one container, an overlay
 * search that slides a search fragment over them, and a header gradient whose height follows
 * scroll offsets. onCreate builds and inits the presenter, which is created with this activity as
 * its view. In onNetworkChecked the activity checks Play Services and sends a push token to the
 * presenter; in onNetworkReady it sets up search and the bottom navigation. bottomNavigation and
 * the search buttons are only assigned in onNetworkReady, so showSearch, hideSearch and tab
 * switching rely on it having run. The searchActive flag ties the search field, the back button
 * and the fragment back stack together.
 */
package com.jalranex.droidtranslator.presentation.ui.activities;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.jalranex.droidtranslator.DROTRApp;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.callbacks.SeekListener;
import com.jalranex.droidtranslator.callbacks.StateListener;
import com.jalranex.droidtranslator.presentation.mvp.main.ChatPresenter;
import com.jalranex.droidtranslator.presentation.mvp.main.ChatView;
import com.jalranex.droidtranslator.presentation.mvp.localsearch.LocalSearchFragment;
import com.jalranex.droidtranslator.presentation.ui.dialog.LoginConfirmDialog;
import com.jalranex.droidtranslator.presentation.ui.fragments.DrawerFragment;
import com.jalranex.droidtranslator.presentation.ui.fragments.contacts.ContactsHostFragment;
import com.jalranex.droidtranslator.presentation.ui.fragments.contacts.YouGiverBaseFragment;
import com.jalranex.droidtranslator.presentation.ui.fragments.contacts.HistoryFragment;
import com.jalranex.droidtranslator.services.DrotrService_;
import com.jalranex.droidtranslator.util.AppPreferences;
import com.jalranex.droidtranslator.util.NavigationUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends AppCompatActivity
        implements StateListener, SeekListener, ChatView {
    private ChatPresenter presenter;
    private String regId;
    private BottomNavigationView bottomNavigation;
    private float headerOffset;
    private View toolbar;
    private View gradientView;
    private View searchCancelButton;
    private View searchClearButton;
    private View inviteUsersButton;
    private EditText searchEditText;
    private View searchDivider;
    private LocalSearchFragment searchFragment;
    /**
     * True from the first touch on the search field until hideSearch runs. It gates filtering,
     * back handling and opening search a second time.
     */
    private AtomicBoolean searchActive = new AtomicBoolean(false);
    /**
     * Time of the last accepted tab switch, in milliseconds since the epoch; 0 lets the first
     * switch through.
     */
    private long lastTabSwitchTime = 0;
    /**
     * -1 matches no tab, so the initial selection in setupBottomNavigation always counts as a
     * change.
     */
    private int selectedTabId = -1;

    /**
     * The token lookup, storing it and the presenter call all run on the background thread, not
     * the UI thread.
     */
    @SuppressLint("StaticFieldLeak")
    private void fetchGcmToken() {
        (new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                MainActivity.this.regId = FirebaseInstanceId.getInstance().getToken();
                AppPreferences.storeRegistrationId(MainActivity.this, MainActivity.this.regId);
                MainActivity.this.presenter.translate("GCM", MainActivity.this.regId);
                return null;
            }
        }).execute(new Void[]{null, null, null});
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((DROTRApp) this.getApplication()).getTracker(DROTRApp.TrackerId.APP_TRACKER);
        // The intent is handled before the content view is set, so it cannot rely on this
        // activity's views.
        com.jalranex.droidtranslator.util.AppUtils.handleIntent(this, this.getIntent());
        this.getWindow().setBackgroundDrawableResource(R.drawable.bg_primary_gradient);
        this.setContentView(R.layout.app_bar_main);
        this.toolbar = this.findViewById(R.id.main_toolbar);
        this.searchEditText = (EditText) this.findViewById(R.id.search_edit_text);
        this.inviteUsersButton = this.findViewById(R.id.btn_invite_users);
        this.inviteUsersButton.setOnClickListener((view) -> {
            AddContactActivity.start(this);
        });
        this.gradientView = this.findViewById(R.id.main_gradient);
        // 100dp converted to pixels; this is the base height that onChange adds scroll offsets to.
        this.headerOffset = com.github.lzyzsd.circleprogress.Utils.dp2px(this.getResources(), 100.0F);
        this.presenter = new ChatPresenter(this);
        this.presenter.init();
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    public void onNetworkReady() {
        this.setupSearch();
        this.setupBottomNavigation();
        // The permission is requested only when it is not granted and no rationale is due; request
        // code 1000.
        if (!com.jalranex.droidtranslator.util.PermissionChecker.hasPermission("android.permission.CALL_PHONE") &&
                !this.shouldShowRequestPermissionRationale("android.permission.CALL_PHONE")) {
            this.requestPermissions(new String[]{"android.permission.CALL_PHONE"}, 1000);
        }

    }

    /**
     * The extra is added when the stored flag or the argument is true, but its value is always the
     * stored flag. For example, an argument of true with a stored false adds the key with false.
     * onResume passes false, so there the extra appears only when the stored flag is true.
     */
    private void startSyncService(boolean isSyncNeeded) {
        Intent intent = new Intent(this, DrotrService_.class);
        if (AppPreferences.isSyncNeeded(this) || isSyncNeeded) {
            intent.putExtra("KEY_IS_SYNC_NEADED", AppPreferences.isSyncNeeded(this));
        }

        this.startService(intent);
    }

    public void onNetworkChecked() {
        if (this.checkPlayServices()) {
            this.regId = AppPreferences.getRegistrationId(this);
            // An empty stored id triggers a background fetch, which sends the new token itself.
            // Otherwise the stored id is sent right away, so the log below may show an empty id
            // while that fetch runs.
            if (this.regId.isEmpty()) {
                this.fetchGcmToken();
            } else {
                this.presenter.translate("GCM", this.regId);
            }

            Log.d("GcmService", "regId : " + this.regId);
        }

    }

    public void showErrorMessage(int msgRes) {
        Toast.makeText(this, msgRes, Toast.LENGTH_LONG).show();
    }

    public void showNoAccess() {
        this.startActivity(new Intent(this, StartGuideActivity.class));
        this.finish();
    }

    private void setupSearch() {
        // Looked up once and captured by the cancel and editor-action listeners.
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        this.searchCancelButton = this.findViewById(R.id.btn_search_cancel);
        this.searchCancelButton.setOnClickListener((view) -> {
            this.hideSearch(imm);
        });
        this.searchClearButton = this.findViewById(R.id.btn_search_clear);
        this.searchClearButton.setOnClickListener((view) -> {
            this.searchEditText.setText("");
        });
        this.searchDivider = this.findViewById(R.id.search_divider);
        this.searchEditText.addTextChangedListener(new TextWatcher() {
            private int lastLength = 0;

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // lastLength skips calls where both the old and the new text are empty. For
                // example, setText("") on an already empty field does not re-filter or touch the
                // clear button.
                if (MainActivity.this.searchActive.get() && (s.length() != 0 || this.lastLength != 0)) {
                    this.lastLength = s.length();
                    MainActivity.this.searchFragment.applyFilter(s.toString());
                    MainActivity.this.searchClearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                }

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
        this.searchEditText.setOnTouchListener((view, motionEvent) -> {
            // Opens search once, when the touch ends. Returning false lets the field still take
            // focus and place the cursor.
            if (MotionEvent.ACTION_UP == motionEvent.getAction() && !MainActivity.this.searchActive.get()) {
                MainActivity.this.searchActive.set(true);
                MainActivity.this.showSearch();
            }

            return false;
        });
        // Pressing the keyboard action closes the keyboard and drops focus but keeps the search
        // open. Returning true consumes the action.
        this.searchEditText.setOnEditorActionListener((textView, i, keyEvent) -> {
            if (imm != null) {
                imm.hideSoftInputFromWindow(this.searchEditText.getApplicationWindowToken(), 0);
            }

            this.searchEditText.clearFocus();
            return true;
        });
    }


    /**
     * Does nothing unless search is open. The flag is cleared first, so the onBackPressed override
     * cannot loop back here. hideSoftInputFromWindow returns true when it closed a keyboard; the
     * pop then waits 200 ms, otherwise it happens at once. super.onBackPressed pops the "search"
     * back-stack entry, and the navigation bar is shown again and moved back after showSearch slid
     * it off screen.
     */
    public void hideSearch(InputMethodManager imm) {
        if (this.searchActive.get()) {
            this.searchActive.set(false);
            if (imm.hideSoftInputFromWindow(this.searchEditText.getApplicationWindowToken(), 0)) {
                (new Handler(Looper.getMainLooper())).postDelayed(() -> {
                    super.onBackPressed();
                    this.bottomNavigation.setVisibility(View.VISIBLE);
                    this.bottomNavigation.setTranslationY(0.0F);
                }, 200L);
            } else {
                super.onBackPressed();
                this.bottomNavigation.setVisibility(View.VISIBLE);
                this.bottomNavigation.setTranslationY(0.0F);
            }

            this.searchClearButton.setVisibility(View.GONE);
            this.searchCancelButton.setVisibility(View.GONE);
            this.searchDivider.setVisibility(View.GONE);
            this.searchEditText.setText("");
            // Only the chats tab shows the invite button, matching showSelectedTab.
            if (this.selectedTabId == R.id.tab_chats_calls) {
                this.inviteUsersButton.setVisibility(View.VISIBLE);
            }

        }
    }

    private void setupBottomNavigation() {
        this.bottomNavigation = (BottomNavigationView) this.findViewById(R.id.bottom_navigation);
        NavigationUtils.INSTANCE.setupBottomNavigation(this.bottomNavigation);
        // The gifts tab only opens a dialog and returns false, so the selection stays where it
        // was. Any other tab is accepted only if it differs from the current one and the throttle
        // allows it. Returning false leaves the highlighted item unchanged.
        this.bottomNavigation.setOnNavigationItemSelectedListener((item) -> {
                if (item.getItemId() == R.id.tab_gifts && this.canSwitchTab()) {
                    this.showComingSoonDialog();
                } else if (this.selectedTabId != item.getItemId() && this.canSwitchTab()) {
                    this.selectedTabId = item.getItemId();
                    this.showSelectedTab();
                    return true;
                }

                return false;
        });
        // Selecting programmatically fires the listener above, which loads the chats tab as the
        // first screen.
        this.bottomNavigation.setSelectedItemId(R.id.tab_chats_calls);
    }

    // Lets at most one tab switch through every 400 ms.
    private synchronized boolean canSwitchTab() {
        // A rejected call leaves the timestamp alone, so the window counts from the last accepted
        // switch. For example, after an accepted switch at 1000, a tap at 1300 is rejected and a
        // tap at 1401 is accepted.
        if (System.currentTimeMillis() - this.lastTabSwitchTime > 400L) {
            this.lastTabSwitchTime = System.currentTimeMillis();
            return true;
        } else {
            return false;
        }
    }

    /**
     * inviteVisible only applies when the toolbar is shown.
     */
    private void setToolbarVisibility(boolean visible, boolean inviteVisible) {
        if (visible) {
            this.toolbar.setVisibility(View.VISIBLE);
            this.inviteUsersButton.setVisibility(inviteVisible ? View.VISIBLE : View.GONE);
        } else {
            this.toolbar.setVisibility(View.GONE);
        }

    }

    private void showSelectedTab() {
        switch (this.selectedTabId) {
            // onChange(0) resets the gradient to exactly headerOffset.
            case R.id.tab_chats_calls:
                this.replaceFragment(HistoryFragment.newInstance());
                this.setToolbarVisibility(true, true);
                this.onChange(0f);
                this.onFinish();
                break;
            case R.id.tab_contacts:
                this.replaceFragment(ContactsHostFragment.newInstance());
                this.setToolbarVisibility(true, false);
                this.onEmpty();
                break;
            case R.id.tab_gifts:
                this.replaceFragment(YouGiverBaseFragment.newInstance());
                this.setToolbarVisibility(false, false);
                break;
            // The menu tab leaves the toolbar as the previous tab set it.
            case R.id.tab_menu:
                this.replaceFragment(DrawerFragment.newInstance());
        }

    }

    private void showSearch() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The full screen height is both the gradient's final height and the y the bottom bar
        // slides to, pushing it off screen.
        float maxY = (float) displayMetrics.heightPixels;
        ValueAnimator animator = ValueAnimator.ofFloat(new float[]{(float) this.gradientView.getHeight(), maxY});
        animator.setDuration((long) this.getResources().getInteger(android.R.integer.config_shortAnimTime));
        animator.addUpdateListener((valueAnimator) -> {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) this.gradientView.getLayoutParams();
            params.height = (int) ((Float) valueAnimator.getAnimatedValue()).floatValue();
            this.gradientView.setLayoutParams(params);
        });
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
        this.searchFragment = new LocalSearchFragment();
        // Adding to the "search" back-stack entry lets hideSearch's super.onBackPressed pop it and
        // bring back the tab fragment it replaced, with the reverse animations.
        this.getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_top, R.anim.slide_pop_in_top, R.anim.slide_pop_out_bottom)
                .replace(R.id.main_fragment_container, this.searchFragment, null).addToBackStack("search").commit();
        this.inviteUsersButton.setVisibility(View.GONE);
        this.searchCancelButton.setVisibility(View.VISIBLE);
        this.searchDivider.setVisibility(View.VISIBLE);
        this.bottomNavigation.animate()
                .setDuration((long) this.getResources().getInteger(android.R.integer.config_shortAnimTime))
                .y(maxY).setListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator animation) {
            }

            // GONE after sliding, so the hidden bar takes no space. hideSearch makes it visible
            // again and resets its translation.
            public void onAnimationEnd(Animator animation) {
                MainActivity.this.bottomNavigation.setVisibility(View.GONE);
            }

            public void onAnimationCancel(Animator animation) {
            }

            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    private void replaceFragment(Fragment sourceFragment) {
        // No back-stack entry, so tab changes are not undone by back; only the search overlay is.
        this.getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment_container, sourceFragment, null).commit();
    }

    protected void onDestroy() {
        if (this.presenter != null) {
            this.presenter.destroy();
        }

        super.onDestroy();
    }

    public void showChatId(String yid) {
        Intent intent = new Intent(this, RegistrationActivity.class);
        intent.putExtra("com.jalranex.droidtranslator.login", yid);
        this.startActivity(intent);
        // finishAffinity clears the activities below in this task, so back from registration does
        // not return here.
        this.finishAffinity();
    }

    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // 0 is the Play Services success code; any other result is treated as unavailable. Dialog
        // request code 9000.
        if (resultCode != 0) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
            }

            return false;
        } else {
            return true;
        }
    }

    protected void onStart() {
        super.onStart();
        if (this.presenter != null) {
            // The presenter's bus is registered between onStart and onStop.
            this.presenter.registerBus();
        }

    }

    protected void onStop() {
        super.onStop();
        if (this.presenter != null) {
            this.presenter.unregisterBus();
        }

    }

    protected void onPause() {
        super.onPause();
        AppPreferences.setVisible(this, false, "MainActivity", null);
    }

    protected void onResume() {
        super.onResume();
        // The sync service is started on every resume, not just the first.
        AppPreferences.setVisible(this, true, "MainActivity", null);
        this.startSyncService(false);
    }

    public void showNoAccount() {
        this.startActivity(new Intent(this, AgreePolicyActivity.class));
        this.finish();
    }

    public void showUnavailable() {
        this.startActivity(new Intent(this, AuthorizationActivity.class));
        this.finish();
    }

    public void showUnreadCount(Integer unreadCount) {
    }

    public void showPromo() {
    }

    public void onReady() {
        this.presenter.refreshCounter();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is consumed without doing anything.
        return item.getItemId() != android.R.id.home ? super.onOptionsItemSelected(item) : true;
    }

    public void onBackPressed() {
        // Back closes the search overlay first and only leaves the screen when search is not open.
        if (this.searchActive.get()) {
            this.hideSearch((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE));
        } else {
            super.onBackPressed();
        }

    }

    private void showComingSoonDialog() {
        LoginConfirmDialog dialog = new LoginConfirmDialog(this, R.string.cancel, this.getString(R.string.coming_soon));
        // The dialog's confirm button only dismisses it.
        dialog.setConfirmListener((view) -> {
            dialog.dismiss();
        });
        dialog.show();
    }

    @Override
    public void onPaused() {
    }

    @Override
    public void onFinish() {
    }

    public void onEmpty() {
    }

    @Override
    public void onChange(float offset) {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) this.gradientView.getLayoutParams();
        // For example, an offset of 50px with a headerOffset of 300px gives a height of 350px.
        // Layout params are set only when the height changes, so a repeated offset does not
        // request another layout.
        int targetHeight = (int) (offset + this.headerOffset);
        if (params.height != targetHeight) {
            params.height = targetHeight;
            this.gradientView.setLayoutParams(params);
        }

    }

    @Override
    public void onDone() {
        // Hides the whole toolbar; the invite flag is ignored when hiding.
        this.setToolbarVisibility(false, false);
    }
}
