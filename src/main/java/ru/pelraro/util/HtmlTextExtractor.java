/*
 * Turns the body of a jsoup Document into plain text by walking its nodes with a visitor. The
 * visitor appends text nodes and image alt text, adds line breaks before and after block-like
 * tags, tabs after table cells and bullet markers for list items. It also prefixes each new line
 * with one '>' per enclosing blockquote. Its append method drops newlines and tabs that would
 * start a line, which collapses blank lines.
 */
package ru.pelraro.util;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

public class HtmlTextExtractor {
    private static final String[] leadingBreakTags = { "p", "h1"};
    private static final String[] trailingBreakTags = { "br", "dd", "dt", "p", "h1", "div" };

    public HtmlTextExtractor() {
        // StringUtil.inSorted does a binary search, so these arrays must be sorted before any
        // lookup. For example, leadingBreakTags becomes {"h1", "p"} and trailingBreakTags becomes
        // {"br", "dd", "div", "dt", "h1", "p"}.
        Arrays.sort(leadingBreakTags);
        Arrays.sort(trailingBreakTags);
    }

    private static class PlainTextVisitor implements NodeVisitor {
        private StringBuilder accum;
        /**
         * Number of blockquote elements currently open around the node being visited.
         */
        final AtomicInteger quoteDepth = new AtomicInteger(0);

        public PlainTextVisitor(int capacity) {
            accum = new StringBuilder(capacity);
        }

        // hit when the node is first seen
        @Override
        public void head(Node node, int depth) {
            String name = node.nodeName();
            if (node instanceof TextNode) {
                String text = ((TextNode) node).text();
                // isBlank is also true for an empty string, so empty and whitespace-only text
                // nodes add nothing.
                if (!isBlank(text))
                    append(trimLeadingNewlines(text), quoteDepth.get()); // TextNodes carry all user-readable text in the DOM.
            }
            // Text nodes fall through these checks, since their node name matches none of the
            // tags.
            if (name.equals("blockquote"))
                quoteDepth.incrementAndGet();
            else if (name.equals("img"))
                appendImageAlt(node);
            else if (name.equals("li"))
                append("\n*  ", quoteDepth.get());
            else if (name.equals("dt"))
                append("  ", quoteDepth.get());
            else if (StringUtil.inSorted(name, leadingBreakTags))
                append("\n", quoteDepth.get());
            else if (name.equals("tr") && ((Element) node).hasText())
                append("\n", quoteDepth.get());
        }

        void appendImageAlt(Node node) {
            // Only images with a non-empty attribute of that name contribute, and then as the
            // attribute's value.
            if (!TextUtils.isEmpty(node.attr("alt")))
                append(node.attr("alt"), quoteDepth.get());
        }

        // hit when all of the node's children (if any) have been visited
        @Override
        public void tail(Node node, int depth) {
            String name = node.nodeName();
            // The depth is decremented before the trailing checks, so a closed blockquote's depth
            // no longer applies to what follows.
            if (name.equals("blockquote"))
                quoteDepth.getAndDecrement();
            if (StringUtil.inSorted(name, trailingBreakTags))
                append("\n", quoteDepth.get());
            else if (name.equals("td"))
                append("\t", quoteDepth.get());
        }

        private void append(String text, int quoteDepth) {
            if (TextUtils.isEmpty(text))
                return;

            // At the start of a line, a lone newline or tab is dropped, which collapses blank
            // lines; any other text first gets the quote prefix. At depth 0 the text "\n   " is
            // dropped as well.
            if (accum.length() > 0 && accum.charAt(accum.length() - 1) == '\n') {
                if (quoteDepth == 0 && text.equals("\n   "))
                            return;
                            else if (text.equals("\n") || text.equals("\t"))
                                    return;
                            else {
                                // An array of quoteDepth NUL characters becomes that many '>'
                                // characters; for example, depth 2 gives ">>".
                                char[] chars = new char[quoteDepth];
                                String quote = new String(chars).replace("\0", ">");
                                accum.append(quote);
                            }
            }

            accum.append(text);
        }

        public String toString() {
            return accum.toString();
        }

        private boolean isBlank(String string) {
            boolean result = false;
            for (int i = 0; i < string.length(); i ++) {
                if (string.charAt(i) == ' ' || string.charAt(i) == '\n' ||
                        string.charAt(i) == '\t' || string.charAt(i) == 160 ||
                        string.charAt(i) == '\r')
                    continue;
                else return result;
            }
            // Reached only when the string is empty or every character is a space, newline, tab,
            // carriage return or non-breaking space (160).
            return !result;
        }

        private String trimLeadingNewlines(String text){
            int j = 0;

            if (text.equals("\n*  "))
                return text;// the bullet marker is kept as is

            // Strips leading newlines and tabs, so "\n\tHello" becomes "Hello" and line breaks
            // come only from the tag handling.
            while (j < text.length() && (text.charAt(j) == '\n' || text.charAt(j) == '\t'))
                j ++;

            if (j == 0)
                return text;
            else
                return text.substring(j, text.length());
        }
    }

    /**
     * Извлекает простой текст из тела документа
     */
    public String extractText(Document document, int capacity) {
        // This also changes the output settings of the caller's document.
        document.outputSettings().prettyPrint(false);

        return traverse(document.body(), capacity);
    }

    private String traverse(Element root, int capacity) {
        // capacity only sizes the initial StringBuilder; the text can grow beyond it.
        PlainTextVisitor formatter = new PlainTextVisitor(capacity);
        NodeTraversor.traverse(formatter, root);
        return formatter.toString();
    }
}
