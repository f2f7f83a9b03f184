// Stand-in for the link-preview library (com.leocardz:link-preview, not served): working replacement over jsoup.
package com.leocardz.link.preview.library;

import android.os.Handler;
import android.os.Looper;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Builds a preview of a web page. makePreview calls onPre at once on the calling thread, fetches
 * the page with jsoup on a background thread (following redirects), reads the title (og:title,
 * else &lt;title&gt;) and the images (og:image first, then each &lt;img src&gt;, as absolute URLs;
 * the address itself when it points straight at an image), and delivers the result with onPos on
 * the main thread. A page that cannot be fetched gives empty content with isNull true.
 */
public class TextCrawler {
    private static final int TIMEOUT_MS = 15_000;
    private static final int MAX_IMAGES = 20;
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 (KHTML, like Gecko) Mobile";
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "TextCrawler");
        thread.setDaemon(true);
        return thread;
    });

    public void makePreview(final LinkPreviewCallback callback, final String url) {
        callback.onPre();
        EXECUTOR.execute(() -> {
            final SourceContent content = crawl(url);
            final boolean isNull = content.getTitle().isEmpty() && content.getImages().isEmpty();
            Runnable deliver = () -> callback.onPos(content, isNull);
            Looper main = Looper.getMainLooper();
            if (main == null) {
                deliver.run();
            } else {
                new Handler(main).post(deliver);
            }
        });
    }

    private static SourceContent crawl(String url) {
        SourceContent content = new SourceContent();
        if (url == null || url.trim().isEmpty()) {
            return content;
        }
        String address = url.trim();
        if (!address.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) {
            address = "http://" + address;
        }
        content.setFinalUrl(address);
        try {
            Connection.Response response = Jsoup.connect(address)
                    .userAgent(USER_AGENT)
                    .timeout(TIMEOUT_MS)
                    .followRedirects(true)
                    .ignoreContentType(true)
                    .execute();
            String finalUrl = response.url().toString();
            content.setFinalUrl(finalUrl);
            String type = response.contentType();
            if (type != null && type.toLowerCase().startsWith("image/")) {
                List<String> images = new ArrayList<>();
                images.add(finalUrl);
                content.setImages(images);
                return content;
            }
            if (type != null && !type.toLowerCase().contains("html") && !type.toLowerCase().contains("xml")) {
                return content;
            }
            Document document = response.parse();
            content.setTitle(readTitle(document));
            content.setImages(readImages(document));
        } catch (Exception e) {
            // Unreachable or unreadable pages give empty content.
        }
        return content;
    }

    private static String readTitle(Document document) {
        Element og = document.selectFirst("meta[property=og:title], meta[name=og:title]");
        if (og != null && !og.attr("content").trim().isEmpty()) {
            return og.attr("content").trim();
        }
        return document.title().trim();
    }

    private static List<String> readImages(Document document) {
        Set<String> images = new LinkedHashSet<>();
        for (Element meta : document.select("meta[property=og:image], meta[name=og:image]")) {
            String src = meta.absUrl("content");
            if (src.isEmpty()) {
                src = meta.attr("content").trim();
            }
            if (!src.isEmpty()) {
                images.add(src);
            }
        }
        for (Element img : document.select("img[src]")) {
            if (images.size() >= MAX_IMAGES) {
                break;
            }
            String src = img.absUrl("src");
            if (!src.isEmpty()) {
                images.add(src);
            }
        }
        return new ArrayList<>(images);
    }
}
