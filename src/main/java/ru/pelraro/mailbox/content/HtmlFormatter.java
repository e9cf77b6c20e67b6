package ru.pelraro.mailbox.content;

import android.content.Context;
import android.text.TextUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Prepares the HTML of a message: for the reading screen it drops what must not run in the app
 * (scripts, frames, plug-ins) and fits the page to the phone's width; for sending it points the
 * pictures inside the text at the attachments they show.
 */
public class HtmlFormatter {

    private static final String DANGEROUS_ELEMENTS = "script, iframe, frame, frameset, object, embed, applet";

    private final FormatterParams mParams;

    public HtmlFormatter(FormatterParams params) {
        mParams = params;
    }

    public FormatResult format(String html) {
        Document document = Jsoup.parse(html == null ? "" : html);
        document.select(DANGEROUS_ELEMENTS).remove();
        removeScriptAttributes(document);
        if (mParams.isForScreen()) {
            document.head().prependElement("meta")
                    .attr("name", "viewport")
                    .attr("content", "width=device-width, initial-scale=1");
            for (Element image : document.select("img")) {
                image.attr("style", "max-width: 100%; height: auto;" + image.attr("style"));
            }
        }
        return new FormatResult(document.outerHtml());
    }

    private static void removeScriptAttributes(Document document) {
        for (Element element : document.getAllElements()) {
            List<String> unsafe = new ArrayList<>();
            for (Attribute attribute : element.attributes()) {
                String name = attribute.getKey().toLowerCase(Locale.ROOT);
                String value = attribute.getValue().replaceAll("[\\s\\x00-\\x1f]", "").toLowerCase(Locale.ROOT);
                if (name.startsWith("on") || value.startsWith("javascript:") || value.startsWith("vbscript:")) {
                    unsafe.add(attribute.getKey());
                }
            }
            for (String key : unsafe) {
                element.removeAttr(key);
            }
        }
    }

    /**
     * Makes the pictures of the text that show one of the given inline attachments refer to it by
     * its content id, as the sent message carries it.
     */
    public String replaceAttachesWithCidLinks(String html, List<Attach> inlineAttaches) {
        if (TextUtils.isEmpty(html) || inlineAttaches == null || inlineAttaches.isEmpty()) {
            return html;
        }
        Document document = Jsoup.parse(html);
        for (Element image : document.select("img[src]")) {
            String source = image.attr("src");
            for (Attach attach : inlineAttaches) {
                if (!TextUtils.isEmpty(attach.getCid()) && source.equals(attach.getUri())) {
                    image.attr("src", "cid:" + attach.getCid());
                    break;
                }
            }
        }
        return document.body().html();
    }

    /**
     * What the formatting is for: with a context the page is prepared for the screen, without
     * one for sending.
     */
    public static class FormatterParams {

        private final boolean mForScreen;

        public FormatterParams() {
            mForScreen = false;
        }

        public FormatterParams(Context context) {
            mForScreen = context != null;
        }

        boolean isForScreen() {
            return mForScreen;
        }
    }

    public static class FormatResult {

        private final String mFormattedHtml;

        FormatResult(String formattedHtml) {
            mFormattedHtml = formattedHtml;
        }

        public String getFormattedHtml() {
            return mFormattedHtml;
        }
    }
}
