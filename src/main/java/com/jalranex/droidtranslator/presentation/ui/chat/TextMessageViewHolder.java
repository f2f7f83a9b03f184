/*
 * Renders a text chat message with its translation, its original text and an optional link
 * preview. bind stores the message and user, shows the sender name for incoming group messages,
 * binds avatar or delivery state, fills the texts through bindTexts and setTextViews, then lays
 * out the link preview. When a valid link has no preview data yet, a DownloadLinkPreviewInfo event
 * is posted on the EventBus. updateTranslation re-runs the text binding when a new translation
 * arrives. A tap on the row opens the preview link, in the in-app YouTube player when YouTube is
 * installed.
 */
package com.jalranex.droidtranslator.presentation.ui.chat;

import android.content.Intent;
import android.net.Uri;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.squareup.picasso.Picasso;
import com.jalranex.droidtranslator.R;
import com.jalranex.droidtranslator.model.AbstractMessage;
import com.jalranex.droidtranslator.model.TextMessage;
import com.jalranex.droidtranslator.model.User;
import com.jalranex.droidtranslator.model.events.messaging.DownloadLinkPreviewInfo;
import com.jalranex.droidtranslator.presentation.ui.activities.YoutubeActivity;
import com.jalranex.droidtranslator.presentation.ui.controls.RoundedTransformation;
import com.jalranex.droidtranslator.presentation.ui.controls.emoji.EmojiManager;
import com.jalranex.droidtranslator.util.AppUtils;
import com.jalranex.droidtranslator.util.ImageLoader;
import com.jalranex.droidtranslator.util.MessageStatusHelper;
import com.jalranex.droidtranslator.util.YoutubeIdParser;

import org.greenrobot.eventbus.EventBus;

public class TextMessageViewHolder extends MessageViewHolder<TextMessage> {

    private ConstraintLayout originalBox;
    private ImageView avatar;
    private TextView translatedText;
    private TextView originalText;
    private LinearLayout linkPreviewContainer;
    private ImageView linkPreviewImage;
    private ImageView playIcon;
    private FrameLayout imageForeground;
    private TextView linkDescription;
    private TextView linkUrl;
    private TextView senderName;

    /**
     * Both are read by hasTranslation and onItemTap, so bind sets them before any text is bound.
     */
    private User user;
    private TextMessage message;


    public TextMessageViewHolder(View itemView) {
        super(itemView);
        originalBox = itemView.findViewById(R.id.in_text_original_mess_box);
        setSelectButton((ToggleButton) itemView.findViewById(R.id.chat_item_checked_toggle));
        setStatusIcon((ImageView) itemView.findViewById(R.id.in_text_state_indicator));
        avatar = itemView.findViewById(R.id.in_text_user_icon);
        translatedText = itemView.findViewById(R.id.in_text_translated_mess);
        originalText = itemView.findViewById(R.id.in_text_original_mess);
        linkPreviewContainer = itemView.findViewById(R.id.in_text_link_preview_container);
        linkPreviewImage = itemView.findViewById(R.id.in_text_link_preview_image);
        playIcon = itemView.findViewById(R.id.iv_play_icon);
        imageForeground = itemView.findViewById(R.id.fl_image_foreground);
        linkDescription = itemView.findViewById(R.id.in_text_link_description);
        linkUrl = itemView.findViewById(R.id.in_text_link_url);
        setDateView((TextView) itemView.findViewById(R.id.in_text_current_day));
        setTimeView((TextView) itemView.findViewById(R.id.in_text_send_date_tv));
        senderName = itemView.findViewById(R.id.sender_name);

    }

    @Override
    protected int getStateIcon(int state) {
        return MessageStatusHelper.getStatusIconForType(state, "text");
    }

    @Override
    public void bind(TextMessage message, User user) {
        this.message = message;
        this.user = user;

        if (this.message.getDirection() == AbstractMessage.Direction.Incoming) {
            // A "group_" peer id prefix marks a group chat; outgoing rows leave the sender name's
            // visibility unchanged.
            if (this.message.getPeerId().startsWith("group_")) {
                senderName.setText(user.getName());
                senderName.setVisibility(View.VISIBLE);
            } else {
                senderName.setVisibility(View.GONE);
            }
        }

        updateDateHeader(this.message);
        bindAvatar(this.message, user);

        // Texts are set before bindLinkPreview, which may then hide both text views when the
        // message is nothing but the link.
        bindTexts(this.message);

        updateSelectButton(this.message);

        String url = this.message.getLinkPreviewUrl();
        String imageStr = this.message.getLinkPreviewImage();

        bindLinkPreview(this.message, url, imageStr);

        setTimeText(this.message, getTimeView());

        setGestureListener(new MessageGestureListener(this.message));
        setupClickListeners(this.message);
        applyTextSize(this.message);

        originalBox.setOnTouchListener(getTouchListener());
        translatedText.setOnTouchListener(getTouchListener());
    }

    /**
     * A size of -1 leaves all four views untouched; any other value is applied alike to the
     * translated text, original text, link URL and link description.
     */
    protected void applyTextSize(TextMessage message) {
        int textSize = message.getTextSize();

        if (textSize != -1) {
            translatedText.setTextSize(textSize);
            originalText.setTextSize(textSize);
            linkUrl.setTextSize(textSize);
            linkDescription.setTextSize(textSize);
        }
    }

    /**
     * Stores the new translation and re-renders with the argument order bindTexts uses for
     * the message's direction.
     */
    public void updateTranslation(String translation) {
        Log.e("TextInViewHolder", "old original: " + this.message.getOriginalText() + " old ic_translate: " + this.message.getTranslatedText());

        // The translation is written into the message itself, so hasTranslation and later binds of
        // this message see it.
        this.message.setTranslatedText(translation);
        bindTexts(this.message);
    }

    private void setupClickListeners(final AbstractMessage msg) {
        itemView.setOnLongClickListener(v -> {
            if (getEventListener() != null) {
                getEventListener().onLongClick(msg, getPosition());
            }
            return true;
        });
        itemView.setOnClickListener(v -> {
            if (getEventListener() != null) {
                getEventListener().onClick(msg, getPosition());
            }
        });
    }

    @Override
    protected void onItemLongPress() {
        super.onItemLongPress();
        if (getStateListener() != null) {
            getStateListener().onMessageClick(message);
        }
    }

    @Override
    protected void onItemTap() {
        // The URL is trimmed, then must match Patterns.WEB_URL and pass URLUtil.isValidUrl, which
        // needs a scheme, so a bare "example.com" opens nothing.
        String url = message.getLinkPreviewUrl().trim();
        if (isLinkValid(url) && URLUtil.isValidUrl(url)) {
            Intent intent;
            // YouTube links open in the in-app player when YouTube is available
            if (isYoutubeUrl(url)) {
                if (isYoutubeInstalled()) {
                    intent = new Intent(linkDescription.getContext(), YoutubeActivity.class);
                    // The player activity receives the video id parsed from the URL under the
                    // "youtube_video_id_key" extra.
                    intent.putExtra("youtube_video_id_key", YoutubeIdParser.getInstance().extractId(url));
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }

            // The intent starts only when some activity can handle it, so a URL no app can open
            // does not throw ActivityNotFoundException.
            if (intent.resolveActivity(itemView.getContext().getPackageManager()) != null) {
                itemView.getContext().startActivity(intent);
            }
        }
    }

    private void bindLinkPreview(TextMessage message, String linkUrl, String linkImage) {
        if (isLinkValid(linkUrl)) {
            if (message.getOriginalText() == null || !message.getOriginalText().trim().equals(linkUrl.trim())) {
                if (hasTranslation()) {
                    showOriginalText();
                }
                showTranslatedText();
            } else {
                hideOriginalText();
                hideTranslatedText();
            }
            if (linkImage != null && !linkImage.isEmpty()) {
                linkPreviewContainer.setVisibility(View.VISIBLE);
                linkDescription.setText(message.getLinkPreviewDescription());
                setPreviewVisible(true);
                updateLinkPreviewForeground(linkUrl);


                if (message.getLinkPreviewImage() == null && message.getLinkPreviewImage().isEmpty()) {
                    hideLinkImage();
                } else {
                    showLinkImage();
                    String url;
                    // Relative image paths are resolved against the link's host
                    if (this.message.getLinkPreviewImage().startsWith("http"))
                        url = this.message.getLinkPreviewImage();
                    else
                        url = "https://" + message.getLinkHost() + message.getLinkPreviewImage();
                    // The image is rounded, resized to 500 by 500 and center-cropped before it is
                    // shown.
                    Picasso.get().load(url)
                            .transform(new RoundedTransformation(20, 2))
                            .resize(500, 500)
                            .centerCrop()
                            .into(linkPreviewImage);
                    linkPreviewImage.setOnTouchListener(getTouchListener());
                    // The host, not the full URL, is shown under the preview image.
                    this.linkUrl.setText(message.getLinkHost());
                }
            } else {
                linkPreviewContainer.setVisibility(View.GONE);
                setPreviewVisible(false);
                showTranslatedText();
                // No preview data yet: request it
                EventBus.getDefault().post(new DownloadLinkPreviewInfo(message.getPacketId(), linkUrl, message.getAutoReplyEndTime()));
            }
        } else {
            // An invalid or missing link collapses the preview and always leaves the translated
            // text visible.
            setPreviewVisible(false);
            linkPreviewContainer.setVisibility(View.GONE);
            showTranslatedText();
        }
    }

    /**
     * Rebuilds the box's constraints: with a preview, the preview container and the translated
     * text share the chat_item_img_preview width; without one the container gets zero width and
     * the text wraps its content. A height of 0 means match-constraint in ConstraintSet.
     */
    private void setPreviewVisible(boolean visible) {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(originalBox);

        int padding = 0;

        if (visible) {
            int width = (int) linkPreviewContainer.getContext().getResources().getDimension(R.dimen.chat_item_img_preview);
            constraintSet.constrainHeight(linkPreviewContainer.getId(), padding);
            constraintSet.constrainWidth(linkPreviewContainer.getId(), width);
            constraintSet.constrainWidth(translatedText.getId(), width);
        } else {
            constraintSet.constrainHeight(linkPreviewContainer.getId(), padding);
            constraintSet.constrainWidth(linkPreviewContainer.getId(), 0);
            constraintSet.constrainWidth(translatedText.getId(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Applying the cloned set rewrites the box's constraints, so each call fully resets the
        // preview layout for a recycled row.
        constraintSet.applyTo(originalBox);
    }

    private void updateLinkPreviewForeground(String linkUrl) {
        if (isYoutubeUrl(linkUrl)) {
            // YouTube links get a rounded overlay and a play icon over the preview image; other
            // links get neither.
            imageForeground.setForeground(linkPreviewImage.getContext().getResources().getDrawable(R.drawable.shape_corners_rounded));
            playIcon.setVisibility(View.VISIBLE);
        } else {
            imageForeground.setForeground(null);
            playIcon.setVisibility(View.GONE);
        }
    }

    private boolean isYoutubeUrl(String linkUrl) {
        return AppUtils.isYoutubeUrl(linkUrl);
    }

    private boolean isYoutubeInstalled() {
        return AppUtils.isYoutubeInstalled(linkDescription.getContext());
    }

    /**
     * These show and hide helpers change visibility only when it differs, avoiding needless layout
     * passes.
     */
    private void hideTranslatedText() {
        if (translatedText.getVisibility() != View.GONE) {
            translatedText.setVisibility(View.GONE);
        }
    }

    private void showTranslatedText() {
        if (translatedText.getVisibility() != View.VISIBLE) {
            translatedText.setVisibility(View.VISIBLE);
        }
    }

    private void showOriginalText() {
        if (originalText.getVisibility() != View.VISIBLE) {
            originalText.setVisibility(View.VISIBLE);
        }
    }

    private void hideOriginalText() {
        if (originalText.getVisibility() != View.GONE) {
            originalText.setVisibility(View.GONE);
        }
    }

    private void showLinkImage() {
        if (linkPreviewImage.getVisibility() != View.VISIBLE) {
            linkPreviewImage.setVisibility(View.VISIBLE);
        }
    }

    private void hideLinkImage() {
        if (linkPreviewImage.getVisibility() != View.GONE) {
            linkPreviewImage.setVisibility(View.GONE);
        }
    }


    private boolean isLinkValid(String linkUrl) {
        // A link counts as valid only when it is non-null, is not the "NONE_URL" marker and is
        // matched in full by Patterns.WEB_URL.
        return (linkUrl != null && !linkUrl.equals("NONE_URL") && Patterns.WEB_URL.matcher(linkUrl).matches());
    }

    /**
     * The first argument goes to the top view and the second to the lower one. In both directions
     * insertJoiners receives the message's original first and its translation second, and only the
     * translation is replaced by its result.
     */
    private void setTextViews(String textTranslated, String textOriginal, boolean isIncoming) {

        if (isIncoming) {
            textTranslated = EmojiManager.insertJoiners(textOriginal, textTranslated);
        } else {
            textOriginal = EmojiManager.insertJoiners(textTranslated, textOriginal);
        }
        translatedText.setText(EmojiManager.getInstance().replaceEmojis((CharSequence) textTranslated));

        // The lower view appears only when hasTranslation holds, so an empty or unchanged
        // translation leaves a single line of text.
        if (hasTranslation()) {
            showOriginalText();
            originalText.setText(EmojiManager.getInstance().replaceEmojis((CharSequence) textOriginal));
        } else {
            hideOriginalText();
        }
    }

    /**
     * Incoming messages show the translation on top with the original below; outgoing messages
     * show the original on top with the translation below.
     */
    private void bindTexts(AbstractMessage message) {
        if (message.getDirection() == AbstractMessage.Direction.Incoming) {
            setTextViews(message.getTranslatedText(), message.getOriginalText(), true);
        } else {
            setTextViews(message.getOriginalText(), message.getTranslatedText(), false);
        }
    }

    private boolean hasTranslation() {
        // True only when user and message both enable translation and the translation is non-empty
        // and differs from the original. Example: original "Hola" and translation "Hola" give
        // false, hiding the second line.
        return user != null && message != null && user.getTranslationEnabled() && message.isTranslationEnabled() && message.getTranslatedText() != null && !message.getTranslatedText().isEmpty() && !message.getTranslatedText().equals(message.getOriginalText());
    }

    /**
     * Registers the sender; incoming rows load the avatar and make it open the contact, outgoing
     * rows hide it and show the delivery state.
     */
    private void bindAvatar(TextMessage message, User user) {
        setContact(user);
        if (message.getDirection() == AbstractMessage.Direction.Incoming) {
            ImageLoader.getInstance().loadUserAvatar(user.getUserId(), avatar);
            avatar.setOnClickListener(view -> invokeContactCallback());
        } else {
            avatar.setVisibility(View.GONE);
            updateState(message.getState());
        }
    }
}
