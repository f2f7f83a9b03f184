/*
 * A lazily created, process-wide singleton that decodes five emoji sprite-sheet drawables on one
 * background thread and turns emoji characters in text into image spans, each of which draws one
 * cell of a sheet. replaceEmojis walks the text with EmojiBoundaryFinder and EmojiLookup, and
 * wraps every match in an EmojiImageSpan around an EmojiDrawable that holds the sheet index and
 * the cell position. A drawable drawn before its sheet is decoded paints a transparent rect and
 * asks for that sheet to be loaded. When sheet 4 finishes loading, notifyChanged posts a throttled
 * message that reaches the listener on the main thread. spriteSheets and spriteLoading are shared
 * between the loader thread and the drawing code.
 */
package com.jalranex.droidtranslator.presentation.ui.controls.emoji;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.Spannable;
import android.util.Log;

import com.jalranex.droidtranslator.DROTRApp;
import com.jalranex.droidtranslator.R;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Singleton for loading emoji sprite sheets and replacing
 * emoji characters with image spans.
 */
public class EmojiManager {
    private static EmojiManager instance;

    /**
     * Uses double-checked locking, and the first call builds the instance from the application
     * context.
     */
    public static EmojiManager getInstance() {
        if (null == instance) {
            synchronized (EmojiManager.class) {
                if (instance == null) {
                    instance = new EmojiManager(DROTRApp.getAppContext());
                }
            }
        }
        return instance;
    }

    /**
     * Shared by every drawable. bounds is a scratch rect that drawSprite rewrites in full before
     * each use.
     */
    private static Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private static Rect bounds = new Rect();

    /**
     * A single worker thread runs tasks in the order they are submitted, so the lookup warm-up
     * queued in initialize runs before any sheet decodes.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    private final int spriteStartIndex = 0;
    private final int spriteEndIndex = 1;

    private final int horizontalPadding;
    private final int verticalPadding;
    private final int spriteSize;
    private final int drawSize;
    private final int spacing;

    private final Context context;
    private final Paint backgroundPaint;

    /**
     * Both arrays are indexed by sheet number 0 to 4. A loading flag is true from the moment a
     * task is queued until that task ends. A null sheet means it has not been decoded yet or
     * decoding did not produce a bitmap.
     */
    private final AtomicBoolean spriteLoading[];
    private final Bitmap spriteSheets[];

    // Sized for 100 emojis of (spriteSize^2 * 4) bytes each.
    private final com.squareup.picasso.LruCache bitmapCache;

    private long lastNotifyTime;

    private OnEmojiChangedListener callback;

    /**
     * Bound to the main looper, so onChanged always runs on the UI thread. msg.obj is the listener
     * captured when the message was built, and a null obj is ignored.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.obj != null && msg.obj instanceof OnEmojiChangedListener) {
                ((OnEmojiChangedListener) msg.obj).onChanged();
            }
        }
    };

    private EmojiManager(Context context) {
        spriteLoading = new AtomicBoolean[5];
        spriteSheets = new Bitmap[5];

        for (int i = 0; i < spriteLoading.length; i++) {
            spriteLoading[i] = new AtomicBoolean();
        }

        this.context = context.getApplicationContext();
        this.backgroundPaint = new Paint();
        this.backgroundPaint.setColor(Color.TRANSPARENT);

        // spriteSize is the pixel edge of one cell in a sheet. drawSize is what getEmojiDrawable
        // passes for keyboard items.
        spriteSize = context.getResources().getInteger(R.integer.emoji_size_in_sprite);
        drawSize = (int) this.context.getResources().getDimension(R.dimen.emoji_keyboard_item_draw);
        horizontalPadding = (int) DensityUtils.dpToPx(20, this.context);
        verticalPadding = (int) DensityUtils.dpToPx(1.5f, this.context);
        spacing = (int) DensityUtils.dpToPx(0.5f, this.context);
        // For example, a spriteSize of 64 gives 64 * 64 * 100 * 4 = 1,638,400 bytes.
        bitmapCache = new com.squareup.picasso.LruCache(spriteSize * spriteSize * 100 * 4);
        initialize();
    }

    /**
     * For each zero-width joiner (U+200D) at an interior position of headEmoji, finds the same
     * pair of neighbouring chars in tailEmoji and inserts a joiner between them. Each insertion
     * works on the result of the previous one. A null head returns tailEmoji unchanged. Example:
     * head "AjB", where j is the joiner, and tail "xAB" give "xAjB".
     */
    public static String insertJoiners(String headEmoji, String tailEmoji) {
        if (headEmoji == null) return tailEmoji;
        char[] headEmojiArr = headEmoji.toCharArray();
        for (int i = 0; i < headEmojiArr.length - 1; i++) {
            if (headEmojiArr[i] == 0x200d) tailEmoji = insertJoiner(tailEmoji, headEmojiArr[i - 1], headEmojiArr[i + 1]);
        }
        return tailEmoji;
    }

    /**
     * Only the first matching adjacent pair receives the joiner. With no match, a string equal to
     * the input is returned, and a null emoji yields null.
     */
    private static String insertJoiner(String emoji, char before, char after) {
        if (emoji != null) {
            char[] arr = emoji.toCharArray();
            StringBuilder sb = new StringBuilder(emoji);
            for (int i = 1; i < arr.length; i++) {
                if (arr[i - 1] == before && arr[i] == after) return sb.insert(i, '\u200d').toString();
            }
            return sb.toString();
        } else return null;
    }

    /**
     * Returns null when the lookup has no entry or the sheet index is negative. drawSize goes into
     * the first padding slot, where the other constructor passes horizontalPadding, and the other
     * two slots are zero.
     */
    public Drawable getEmojiDrawable(String emojiUnicode) {
        EmojiSpriteInfo spriteInfo = EmojiLookup.getInstance().findEmoji(emojiUnicode);
        if (spriteInfo == null) return null;
        if (spriteInfo.sheetIndex < 0) {
            Log.e("Emoji", "emoji spriteIndex < 0");
            return null;
        }
        return new EmojiDrawable(spriteInfo.sheetIndex, spriteInfo.column, spriteInfo.row, drawSize, 0, 0);
    }

    /**
     * Adds emoji spans to the whole of {@code source}. See
     * {@link #replaceEmojis(CharSequence, int, int)} for more details.
     */
    public CharSequence replaceEmojis(CharSequence source) {
        if (source == null) return null;
        return replaceEmojis(source, 0, source.length());
    }

    /**
     * Adds emoji spans to any emojis found in {@code source}. The lookup
     * can be narrowed to a specific section of the string by supplying
     * {@code start} and {@code end}.
     * <p/>
     * If source is an instance of {@link Spannable}, the spans are added
     * to it directly. Otherwise, a new {@link Spannable} will be created.
     *
     * @param source the string which will be scanned for emojis
     * @param start  the index to start looking for emojis (inclusive)
     * @param end    the index to to look for emojis (exclusive)
     * @return a new {@link CharSequence} or the supplied {@code source}
     */
    public CharSequence replaceEmojis(CharSequence source, int start, int end) {
        if (source == null) return null;

        Spannable spannable;

        // A Spannable source is changed in place. Any other CharSequence is copied into a new
        // Spannable, so the caller's object is left untouched.
        if (source instanceof Spannable) {
            spannable = (Spannable) source;
        } else {
            spannable = Spannable.Factory.getInstance().newSpannable(source);
        }

        EmojiBoundaryFinder finder = new EmojiBoundaryFinder(spannable);

        while (start < end) {
            // A position from getEnclosingSpanEnd moves the scan straight there. A result of -1 means the text
            // from start is matched against the lookup, up to the run end or to end.
            int next = finder.getEnclosingSpanEnd(start);

            if (next == -1) {
                // The next span's start caps the lookup window, so a match cannot run into that
                // span. -1 means no span follows, and the window then reaches end.
                int check = finder.getNextSpanStart(start);

                if (check == -1) {
                    check = end;
                }

                EmojiSpriteInfo spriteInfo = EmojiLookup.getInstance().findEmoji(spannable, start, check);

                // On a match the scan skips the emoji's full length, even when no span is added
                // for a negative sheet index, so those chars are not scanned again. With no match
                // it moves one char. Example: for "aXXb", where XX is a two-char emoji, start goes
                // 0 → 1, a span is set on [1,3), and start goes to 3.
                if (spriteInfo != null) {
                    if (spriteInfo.sheetIndex < 0) {
                        Log.e("Emoji", "emoji spriteIndex < 0");
                    } else {
                        EmojiImageSpan span = new EmojiImageSpan(new EmojiDrawable(this, spriteInfo.sheetIndex, spriteInfo.column, spriteInfo.row));
                        // Exclusive-exclusive means text inserted at either edge of the emoji is
                        // not covered by the span.
                        spannable.setSpan(span, start, start + spriteInfo.getLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    start += spriteInfo.getLength();
                } else {
                    start++;
                }
            } else {
                start = next;
            }
        }

        return spannable;
    }

    /**
     * Each pass removes every occurrence of the first emoji's text, because String.replace
     * replaces all matches, and then rescans the shortened string. The number of passes equals the
     * number of matches in the original. Example: when the same emoji appears twice, the first
     * pass removes both and the second pass finds nothing.
     */
    public String stripEmojis(String source) {
        if (source == null) return null;

        String strippedString = source;
        List<EmojiLookup.EmojiMatch> emojis = EmojiLookup.getInstance().findAll(strippedString);

        for (int i = 0; i < emojis.size(); i++) {
            if (i == 0) {
                strippedString = strippedString.replace(strippedString.substring(emojis.get(0).start, emojis.get(0).end), "");
            } else {
                List<EmojiLookup.EmojiMatch> emoji = EmojiLookup.getInstance().findAll(strippedString);
                if (emoji.size() > 0) {
                    strippedString = strippedString.replace(strippedString.substring(emoji.get(0).start, emoji.get(0).end), "");
                }
            }
        }
        return strippedString;
    }

    /**
     * Queues the lookup's singleton construction on the worker thread, then a decode for each of
     * the five sheets.
     */
    private void initialize() {
        executor.execute(EmojiLookup::getInstance);
        for (int i = spriteStartIndex; i < 5; i++) {
            loadSpriteSheet(i);
        }
    }

    /**
     * The flag stops a second task being queued for a sheet while one is pending. The task clears
     * it when it ends, so a sheet still null after a failed decode is queued again the next time
     * it is drawn.
     */
    private void loadSpriteSheet(int index) {
        if (!spriteLoading[index].get()) {
            spriteLoading[index].set(true);
            executor.execute(new SpriteLoadTask(index));
        }
    }

    /**
     * Throttles redraw notices. If more than 50 ms have passed since the last call, it sends at
     * once. Otherwise it sends one message delayed by 50 ms, unless a what=1 message is already
     * pending. Example: calls at t=1000 and t=1020 send at once and at about t=1070.
     * lastNotifyTime is updated on every call, so calls that keep arriving under 50 ms apart keep
     * taking the delayed path.
     */
    public void notifyChanged() {
        long time = SystemClock.elapsedRealtime();

        if ((time - lastNotifyTime) > 50) {
            handler.sendMessage(Message.obtain(handler, 1, callback));

        } else if (!handler.hasMessages(1)) {
            handler.sendMessageDelayed(Message.obtain(handler, 1, callback), 50);
        }

        lastNotifyTime = time;
    }

    public interface OnEmojiChangedListener {
        public void onChanged();
    }

    /**
     * Resolves a drawable by name at runtime. Resources.getIdentifier returns 0 when no such
     * drawable exists.
     */
    private int getResourceId(String name) {
        Resources res = context.getResources();
        return res.getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * Draws one spriteSize square cell of a sheet, with its source corner computed once. Example:
     * spriteSize 64, column 3, row 2 give the source rect (192,128)-(256,192).
     */
    private class EmojiDrawable extends BaseEmojiDrawable {
        private final int spriteIndex;
        private final int sourceX;
        private final int sourceY;

        public EmojiDrawable(EmojiManager emojiManager, int spriteIndex, int column, int row) {
            this(spriteIndex, column, row, emojiManager.horizontalPadding, emojiManager.verticalPadding, emojiManager.spacing);
        }

        public EmojiDrawable(int spriteIndex, int column, int row, int i, int j, int k) {
            super(i, j, k);
            this.spriteIndex = spriteIndex;
            sourceX = spriteSize * column;
            sourceY = spriteSize * row;
        }

        @Override
        protected void drawSprite(Canvas canvas, Rect destination) {
            // With the sheet not yet decoded, it requests the load and fills the destination with
            // the transparent background paint, so nothing visible is drawn until a later redraw.
            if (spriteSheets[spriteIndex] == null) {
                loadSpriteSheet(spriteIndex);
                canvas.drawRect(destination, backgroundPaint);

            } else {
                bounds.left = sourceX;
                bounds.top = sourceY;
                bounds.right = sourceX + spriteSize;
                bounds.bottom = sourceY + spriteSize;
                canvas.drawBitmap(spriteSheets[spriteIndex], bounds, destination, paint);
            }
        }
    }

    /**
     * Decodes drawable emoji_sprite_<index> into its slot. inScaled=false keeps the bitmap at its
     * stored pixel size, so the cell coordinates based on spriteSize line up on any screen
     * density. A Throwable during decode is swallowed and leaves the slot null.
     */
    class SpriteLoadTask implements Runnable {
        private final int spriteIndex;

        SpriteLoadTask(int i) {
            spriteIndex = i;
        }

        @Override
        public void run() {
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inScaled = false;
                spriteSheets[spriteIndex] = BitmapFactory.decodeResource(context.getResources(),
                        getResourceId("emoji_sprite_" + spriteIndex), opts);
            } catch (Throwable t) {
            }

            // The last sprite sheet triggers a redraw notification
            if (spriteIndex == 4) {
                notifyChanged();
            }

            // The flag is cleared last, after the bitmap is stored and any notification is sent.
            spriteLoading[spriteIndex].set(false);
        }
    }
}
