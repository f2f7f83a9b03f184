// Stand-in for the link-preview library (com.leocardz:link-preview, not served): working replacement over jsoup.
package com.leocardz.link.preview.library;

import java.util.ArrayList;
import java.util.List;

/** What a preview read from a page: the address it ended at, its title and its images (absolute URLs). */
public class SourceContent {
    private String finalUrl = "";
    private String title = "";
    private List<String> images = new ArrayList<>();

    public String getFinalUrl() {
        return finalUrl;
    }

    void setFinalUrl(String finalUrl) {
        this.finalUrl = finalUrl;
    }

    public String getTitle() {
        return title;
    }

    void setTitle(String title) {
        this.title = title;
    }

    public List<String> getImages() {
        return images;
    }

    void setImages(List<String> images) {
        this.images = images;
    }
}
