/*
 * Shows a chat's pictures full screen in a horizontal RecyclerView that snaps one picture per
 * page, with a toolbar and a bottom bar that can slide away. PicturesPresenter holds the logic:
 * the activity builds it from intent extras and forwards clicks, swipes, flings and deletion
 * events to it. Through PicturesViewContract the presenter sets titles and sender info, supplies
 * the list, reads the visible position, shares, opens the contact picker, asks for deletion or
 * closes the screen. setupView needs the view fields bound first, which PicturesViewActivity_ does
 * before calling it. While resumed, the activity is registered on the default EventBus for
 * DeleteChatMessage.
 */
package com.jalranex.droidtranslator.presentation.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.PagerSnapHelper;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.FileMessage;
import com.jalranex.droidtranslator.model.events.messaging.DeleteChatMessage;
import com.jalranex.droidtranslator.presentation.mvp.pictures_view_screen.presenter.PicturesPresenter;
import com.jalranex.droidtranslator.presentation.mvp.pictures_view_screen.presenter.PicturesPresenterContract;
import com.jalranex.droidtranslator.presentation.mvp.pictures_view_screen.view.PicturesViewContract;
import com.jalranex.droidtranslator.presentation.ui.adapters.PictureAdapter;
import com.jalranex.droidtranslator.presentation.ui.dialog.DeleteConfirmDialog;
import com.jalranex.droidtranslator.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PicturesViewActivity extends AppCompatActivity implements GestureDetector.OnGestureListener, PicturesViewContract {

    RecyclerView recyclerView;

    TextView senderNameText;

    TextView dateText;

    TextView titleText;

    TextView subtitleText;

    View backButton;

    View resendContainer;

    View shareContainer;

    View additionalContainer;

    View bottomContainer;

    View toolbar;

    private PictureAdapter adapter;
    /**
     * Kept from onCreate because the text views are bound only after onCreate returns; setupView
     * applies it later.
     */
    private Bundle savedState;
    private GestureDetectorCompat gestureDetector;
    /**
     * Bundle keys for the subtitle (count), sender and date texts, written in onSaveInstanceState
     * and read in setupView.
     */
    private final String countStateKey = "CHAT_COUNT_STATE";
    private final String senderStateKey = "CHAT_SENDER_STATE";
    private final String dateStateKey = "CHAT_DATE_STATE";
    private PicturesPresenterContract presenter;
    /**
     * Duration in milliseconds of the slide that shows or hides the toolbar and bottom bar.
     */
    private final long animationDuration = 200;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration lasts from onResume to onPause, so deletion events arrive only while the
        // screen is in the foreground.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        if (presenter != null) {
            presenter.destroy();
        }
        super.onDestroy();
    }

    /**
     * With EventBus's default posting-thread delivery, an event posted by confirmDelete while this
     * activity is resumed comes back here, and the presenter learns of the deletion through this
     * path.
     */
    @Subscribe
    public void confirmDeletion(DeleteChatMessage event) {
        presenter.onMessageDeleted(event, event.isFromDevice());
    }

    void setupView() {
        gestureDetector = new GestureDetectorCompat(this, this);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The null check keeps one presenter per activity instance even if setupView runs
            // again. Without extras no presenter is made, and the click handlers below call the
            // presenter, so they depend on the extras being present.
            if (presenter == null) {
                String fileId = bundle.getString("FILE_ID_KEY");
                String chatName = bundle.getString("CHAT_NAME_KEY");
                String accountLogin = bundle.getString("ACCOUNT_LOGIN_KEY");
                String peerLogin = bundle.getString("PEER_LOGIN_KEY");
                presenter = new PicturesPresenter(this, fileId, chatName, accountLogin, peerLogin);

                presenter.loadMessages();
            }
        }

        // On recreation, restores the subtitle, sender and date texts saved by
        // onSaveInstanceState.
        if (savedState != null) {
            subtitleText.setText(savedState.getString(countStateKey));
            senderNameText.setText(savedState.getString(senderStateKey));
            dateText.setText(savedState.getString(dateStateKey));
        }

        backButton.setOnClickListener(view -> presenter.onEmpty());

        resendContainer.setOnClickListener(view -> presenter.onShare());

        shareContainer.setOnClickListener(view -> presenter.onOpenFileClick());

        additionalContainer.setOnClickListener(view -> presenter.onDismiss());
    }

    @Override
    public void onSaveInstanceState(Bundle savedOutState) {
        // String.valueOf turns the CharSequence into a String, so styled text is saved as plain
        // text.
        savedOutState.putString(countStateKey, String.valueOf(subtitleText.getText()));
        savedOutState.putString(senderStateKey, String.valueOf(senderNameText.getText()));
        savedOutState.putString(dateStateKey, String.valueOf(dateText.getText()));

        super.onSaveInstanceState(savedOutState);
    }

    /*##################
        VIEW IMPL
      ##################*/
    @Override
    public void setTitleText(String name) {
        titleText.setText(name);
    }

    @Override
    public void showMessages(List<FileMessage> fileMessages, int startingPosition) {
        // A new adapter is built on each call. Its callback lets a tap on a picture toggle the
        // bars through the presenter.
        adapter = new PictureAdapter(fileMessages, this, () -> presenter.toggleControls());
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        // PagerSnapHelper makes each scroll settle on one whole picture.
        PagerSnapHelper mSnapHelper = new PagerSnapHelper();
        mSnapHelper.attachToRecyclerView(recyclerView);

        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            float x1 = 0, x2;
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                // Every intercepted event is also fed to the gesture detector, which is how
                // onFling sees swipes made inside the list.
                gestureDetector.onTouchEvent(motionEvent);

                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                    x1 = motionEvent.getX();
                } else if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    x2 = motionEvent.getX();

                    // a swipe over at least half the screen width moves to the next or previous picture
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int halfWidth = metrics.widthPixels / 2;
                    // Example: on a screen 1080 pixels wide, halfWidth is 540. A press at x 900
                    // released at x 300 covers 600, so it navigates forward and returns true to
                    // intercept the gesture, while a 400-pixel swipe falls through to normal
                    // scrolling and snapping. The false second argument marks a distance swipe and
                    // onFling passes true, so one gesture can trigger both.
                    if (Math.abs(x1 - x2) >= halfWidth) {
                        if (x1 > x2) {
                            presenter.navigate(true, false);
                        } else if (x1 < x2) {
                            presenter.navigate(false, false);
                        }
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean b) {

            }
        });
        recyclerView.setAdapter(adapter);

        // Scrolling after setAdapter opens the list at the picture the presenter chose.
        recyclerView.scrollToPosition(startingPosition);

    }

    @Override
    public void setSenderInfo(String senderName, String date, String count) {
        senderNameText.setText(senderName);
        dateText.setText(date);
        subtitleText.setText(count);
    }

    @Override
    public void closeScreen() {
        finish();
    }

    @Override
    public int getVisiblePosition(boolean first) {
        // Without a list or layout manager this reports 0; with an empty list the layout manager
        // reports RecyclerView.NO_POSITION (-1).
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            if (first) {
                return ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            } else {
                return ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
            }
        } else {
            return 0;
        }
    }

    @Override
    public void openContactPicker(List<String> ids) {
        // The cast requires the presenter to pass an ArrayList; any other List type throws
        // ClassCastException.
        startActivity(SelectContactsActivity.newMessagesIntent(this, (ArrayList<String>) ids));
    }

    @Override
    public void shareImage(String path) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        if (Build.VERSION.SDK_INT >= 24) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.jalranex.droidtranslator.provider", new File(path)));
        } else {
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
        }
        startActivity(Intent.createChooser(shareIntent, getString(R.string.chooser_title_share_image)));

    }

    @Override
    public void showOptionsMenu() {
        PopupMenu popup = new PopupMenu(this, additionalContainer);
        popup.inflate(R.menu.picture_additional_menu);
        popup.setOnMenuItemClickListener(item -> {
            // Only the delete item is handled; any other item returns false.
            switch (item.getItemId()) {
                case R.id.delete:
                    presenter.onShowInfo();
                    return true;
            }
            return false;
        });
        popup.show();
    }

    @Override
    public void confirmDelete(FileMessage fileMessage) {
        final DeleteConfirmDialog dialog = new DeleteConfirmDialog(this,
                getString(R.string.are_you_sure_want_delete_this_message),
                getString(R.string.delete));

        dialog.setListener(new DeleteConfirmDialog.DeleteListener() {
            @Override
            public void onConfirm(boolean delForAll, boolean dontShow) {
                // With a null message the dialog just closes and nothing is posted. delForAll
                // comes from the dialog's choice and is carried in the event.
                if (fileMessage != null) {
                    EventBus.getDefault().post(new DeleteChatMessage(fileMessage, delForAll));
                }
                dialog.dismiss();
            }

            @Override
            public void onDecline() {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public PictureAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setToolbarVisible(boolean visible) {
        // Hiding slides the bottom bar down by the toolbar_height dimension and the toolbar up by
        // 60 dp; showing returns both to their laid-out positions.
        if (visible) {
            bottomContainer.animate().setDuration(animationDuration).translationY(0);
            toolbar.animate().setDuration(animationDuration).translationY(0);
        } else {
            bottomContainer.animate().setDuration(animationDuration).translationY(getResources().getDimension(R.dimen.toolbar_height));
            toolbar.animate().setDuration(animationDuration).translationY(-AppUtils.dpToPx(60, this));
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Touches that no child view consumed also reach the detector, so flings outside the list
        // still reach onFling.
        this.gestureDetector.onTouchEvent(e);
        return super.onTouchEvent(e);
    }

    /**
     * These gesture callbacks do nothing; among the listener methods only onFling acts.
     */
    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        // The sign of the horizontal velocity v picks the direction: leftward goes to the next
        // picture, as a leftward swipe does. Returning false leaves the fling unconsumed.
        if (v < 0) {
            presenter.navigate(true, true);
        } else if (v > 0) {
            presenter.navigate(false, true);
        }
        return false;
    }
}
