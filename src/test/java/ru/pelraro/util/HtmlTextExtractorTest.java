package ru.pelraro.util;

import static org.junit.Assert.assertEquals;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HtmlTextExtractorTest {

    @Test
    public void quotesListsAndImageAlts() {
        String html = "<p>Hello</p><blockquote><p>quoted <b>text</b></p></blockquote>"
                + "<ul><li>one</li></ul><img alt=\"smile\" src=\"s.png\"><img src=\"n.png\">";
        String text = new HtmlTextExtractor().extractText(Jsoup.parse(html), 64);
        // Quoted lines get one '>' per blockquote level; only images with an alt text are kept,
        // as their alt text.
        assertEquals("\nHello\n>quoted text\n\n*  onesmile", text);
    }
}
