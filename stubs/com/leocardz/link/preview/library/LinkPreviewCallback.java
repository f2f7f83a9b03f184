// Stand-in for the link-preview library (com.leocardz:link-preview, not served): working replacement over jsoup.
package com.leocardz.link.preview.library;

/**
 * Hears a TextCrawler preview: onPre on the caller's thread before the page is fetched, onPos on
 * the main thread with what was read; isNull is true when the page gave neither title nor image.
 */
public interface LinkPreviewCallback {
    void onPre();

    void onPos(SourceContent sourceContent, boolean isNull);
}
