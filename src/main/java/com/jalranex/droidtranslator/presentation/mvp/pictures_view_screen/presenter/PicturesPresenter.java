/*
 * Drives a full-screen viewer over one chat's file messages. loadMessages fetches the list through
 * MessageLoader, copies it, and picks the message whose packet id equals fileId as the starting
 * point. It then shows the list and the current item's sender, date and counter. position is the
 * one cursor that every handler reads through getCurrent, and after loading only navigate and
 * onMessageDeleted move it. The list handed to the view is the same object that onMessageDeleted
 * later removes items from.
 */
package com.jalranex.droidtranslator.presentation.mvp.pictures_view_screen.presenter;

import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.FileMessage;
import com.jalranex.droidtranslator.model.events.messaging.DeleteChatMessage;
import com.jalranex.droidtranslator.presentation.mvp.BasePresenter2;
import com.jalranex.droidtranslator.presentation.mvp.pictures_view_screen.loader.MessageLoader;
import com.jalranex.droidtranslator.presentation.mvp.pictures_view_screen.view.PicturesViewContract;
import com.jalranex.droidtranslator.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a chat's file messages, starting at the one with fileId. The messages themselves are
 * deleted by the chat screen's presenter; this one only drops them from its list.
 */
public class PicturesPresenter extends BasePresenter2 implements PicturesPresenterContract {

    private final PicturesViewContract view;
    private final String fileId;
    private final String chatName;
    private final String accountLogin;
    private final String peerLogin;
    /**
     * This loader supplies the message list and the sender names, both through subscriptions
     * registered with addDisposable.
     */
    private final MessageLoader model = new MessageLoader();

    private List<FileMessage> messages = new ArrayList<>();
    private int position = 0;
    private boolean controlsVisible = true;

    public PicturesPresenter(PicturesViewContract view, String fileId, String chatName, String accountLogin, String peerLogin) {
        this.view = view;
        this.fileId = fileId;
        this.chatName = chatName;
        this.accountLogin = accountLogin;
        this.peerLogin = peerLogin;
    }

    @Override
    public void loadMessages() {
        view.setTitleText(chatName);
        addDisposable(model.getMessages(accountLogin, peerLogin).subscribe(result -> {
            messages = new ArrayList<>(result);
            // An empty result means there is nothing to show, so the screen closes without calling
            // showMessages.
            if (messages.isEmpty()) {
                view.closeScreen();
                return;
            }
            // If no packet id matches fileId, the viewer opens at index 0.
            position = 0;
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).getPacketId().equals(fileId)) {
                    position = i;
                    break;
                }
            }
            view.showMessages(messages, position);
            showCurrentInfo();
        }, Throwable::printStackTrace));
    }

    @Override
    public void navigate(boolean next, boolean byFling) {
        int target = next ? position + 1 : position - 1;
        // Steps past either end are ignored. For example, with 4 messages, next at index 3 targets
        // 4 and position stays 3. byFling does not change the step.
        if (target >= 0 && target < messages.size()) {
            position = target;
            showCurrentInfo();
        }
    }

    @Override
    public void onEmpty() {
        view.closeScreen();
    }

    @Override
    public void onShare() {
        FileMessage current = getCurrent();
        if (current != null) {
            List<String> ids = new ArrayList<>();
            ids.add(current.getPacketId());
            view.openContactPicker(ids);
        }
    }

    @Override
    public void onOpenFileClick() {
        FileMessage current = getCurrent();
        if (current != null) {
            view.shareImage(current.getFilePath());
        }
    }

    @Override
    public void onDismiss() {
        view.showOptionsMenu();
    }

    @Override
    public void onShowInfo() {
        view.confirmDelete(getCurrent());
    }

    @Override
    public void onMessageDeleted(DeleteChatMessage event, boolean fromDevice) {
        // Only the first match is removed. With 5 messages and position 3, deleting index 1 moves
        // position to 2, so the same picture stays current. Deleting index 3 keeps position at 3,
        // which now holds the picture that was at index 4.
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getPacketId().equals(event.getMessage().getPacketId())) {
                messages.remove(i);
                if (i < position) {
                    position--;
                }
                if (view.getAdapter() != null) {
                    view.getAdapter().notifyItemRemoved(i);
                }
                break;
            }
        }
        // This also runs when nothing matched, so an unrelated deletion just refreshes the sender
        // line.
        if (messages.isEmpty()) {
            view.closeScreen();
            return;
        }
        // This clamps after a removal at the end. For example, at position 4 of 5, deleting index
        // 4 leaves size 4, so position becomes 3.
        position = Math.min(position, messages.size() - 1);
        showCurrentInfo();
    }

    @Override
    public void toggleControls() {
        controlsVisible = !controlsVisible;
        view.setToolbarVisible(controlsVisible);
    }

    @Override
    public void destroy() {
        run();
    }

    private FileMessage getCurrent() {
        // Returns null when position is past the end, such as on the empty list before loading
        // finishes. onShare, onOpenFileClick and showCurrentInfo then do nothing, while onShowInfo
        // passes the null on to confirmDelete.
        return position < messages.size() ? messages.get(position) : null;
    }

    private void showCurrentInfo() {
        FileMessage current = getCurrent();
        if (current == null) {
            return;
        }
        // A message without a date gets empty date text.
        String date = current.getDate() != null ? DateUtils.formatDateTime(current.getDate().getTime()) : "";
        // The counter is 1-based: at index 2 of 7 messages, the string gets 3 and 7.
        String count = getContext().getString(R.string.pictures_count, position + 1, messages.size());
        // The sender's name loads asynchronously, and the view gets the date and count only
        // together with it.
        addDisposable(model.getSenderName(current.getSender())
                .subscribe(name -> view.setSenderInfo(name, date, count), Throwable::printStackTrace));
    }
}
