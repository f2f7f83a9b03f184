package com.jalranex.droidtranslator.presentation.ui.adapters.stickers.items;

/**
 * One sticker set of the sticker pager: the box name its page loads and the icon of its tab.
 */
public abstract class PagerItem {

    private final String pageKey;
    private final int iconResource;

    protected PagerItem(String pageKey, int iconResource) {
        this.pageKey = pageKey;
        this.iconResource = iconResource;
    }

    public String getPageKey() {
        return pageKey;
    }

    public int getIconResource() {
        return iconResource;
    }

    /**
     * The "is_local" flag handed to the page. StickerLoadPresenter reads it as its remote flag and
     * builds the sets' stickers only on that path, so every set passes true.
     */
    public boolean getPageData() {
        return true;
    }
}
