/*
 * Calls HtmlBodyFactory's reply, forward and fallback variants on one fixed original message and
 * checks the html each builds. The user's text comes out escaped with newlines as br, and the
 * original's html is either wrapped in a blockquote or placed after the header lines and
 * attachment names. The plain-text editable forward is checked too. Locale.US is passed
 * throughout.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import ru.pelraro.mailbox.content.MessageContentEntityImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The body of a reply quotes the original in a blockquote and a forward carries the original's
 * header lines; the user's text is always escaped.
 */
@RunWith(RobolectricTestRunner.class)
public class HtmlBodyFactoryTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Only the cc varies between originals; the html is a placeholder paragraph, so the tests can
     * see it passed on unchanged.
     */
    private static MessageContentEntityImpl original(String cc) {
        return new MessageContentEntityImpl("Ann <ann@example.org>", "ann@example.org", "bob@example.org", cc, null,
                "Plans", "42", "<p>%placeholder%</p>", "plain", 0L);
    }

    @Test
    public void replyEscapesTheTextAndQuotesTheOriginalUnchanged() {
        // The reply variant is looked up by its stored name; the text holds a < and a newline to
        // show escaping and line breaks.
        String html = HtmlBodyFactory.get("FILLED_WITH_WEBVIEW_MAIL_FRAGMENT_EXISTING_REPLY").getBodyHtml(context,
                HtmlBodyFactory.BodyText.from("a<b\nc"), "bob@example.org", Locale.US, original(null),
                HtmlBodyFactory.emptyAttachMetadata(context));

        // a<b followed by a newline and c comes out as a&lt;b<br>c at the very start, ahead of the
        // quote header.
        assertTrue(html, html.startsWith("a&lt;b<br>c"));
        assertTrue(html, html.contains("Ann &lt;ann@example.org&gt; wrote:"));
        // The original's html ends the body inside a blockquote with the placeholder intact.
        assertTrue(html, html.endsWith("<blockquote><p>%placeholder%</p></blockquote>"));
    }

    @Test
    public void forwardListsTheOriginalsHeaderAndItsAttachesAndLeavesOutAnEmptyCc() {
        HtmlBodyFactory forward = HtmlBodyFactory.FILLED_WITH_WEBVIEW_MAIL_FRAGMENT_EXISTING_FORWARD;
        // An empty cc string is passed along with two attachment names joined by <br>.
        String html = forward.getBodyHtml(context, HtmlBodyFactory.BodyText.from("see below"), "bob@example.org",
                Locale.US, original(""), HtmlBodyFactory.AttachInfo.fromMetadata("report.pdf<br>photo.jpg"));

        assertTrue(html, html.contains("Forwarded message"));
        assertTrue(html, html.contains("From: Ann &lt;ann@example.org&gt;<br>To: bob@example.org<br>Date: "));
        assertTrue(html, html.contains("Subject: Plans<br>"));
        // An empty cc leaves the Cc line out entirely.
        assertFalse(html, html.contains("Cc:"));
        // The attachment names and then the original's html close the body.
        assertTrue(html, html.endsWith("report.pdf<br>photo.jpg<br><p>%placeholder%</p>"));

        // The plain-text form starts with the user's "hi", then a blank line and the separator,
        // and a non-empty cc is now listed.
        String editable = forward.toEditableBody(context, original("cc@example.org"), "hi", HtmlBodyFactory.emptyAttachMetadata(context));
        assertTrue(editable, editable.startsWith("hi\n\n-------- Forwarded message --------\n"));
        assertTrue(editable, editable.contains("Cc: cc@example.org\n"));
    }

    @Test
    public void anUnknownStoredNameGivesTheStubThatQuotesNothing() {
        // A name that no variant has maps to STUB, whose html is just the user's text with nothing
        // of the original added.
        HtmlBodyFactory stub = HtmlBodyFactory.get("GONE");
        assertEquals(HtmlBodyFactory.STUB, stub);
        assertEquals("x", stub.getBodyHtml(context, HtmlBodyFactory.BodyText.from("x"), null, Locale.US, original(null),
                HtmlBodyFactory.emptyAttachMetadata(context)));
    }
}
