/*
 * Checks MarkdownParser on a parser built with a single resolver for the pattern
 * /folders/<digits>/unread. One test traces escaping, variables, line breaks, links and backslash
 * escapes into the exact HTML. The other test checks that a syntax error and a variable no
 * resolver matches raise different exceptions.
 */
package ru.pelraro.mailapp.markdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.mailapp.markdown.entity.PrepareEntityException;
import ru.pelraro.mailapp.markdown.resolvers.PatternResolver;
import ru.pelraro.mailapp.markdown.variable.IntVariable;
import ru.pelraro.mailapp.markdown.variable.Variable;

import java.util.regex.Matcher;

/**
 * A plate's markdown text becomes the HTML the plate shows, with the app's variables filled in.
 */
@RunWith(RobolectricTestRunner.class)
public class MarkdownParserTest {

    /**
     * The resolver adds 40 to the folder number, so {{/folders/2/unread}} becomes 2 + 40 = 42, the
     * number in the expected text.
     */
    private final MarkdownParser parser = new MarkdownParser(new PatternResolver("/folders/(\\d+)/unread") {
        @Override
        protected Variable resolveMatch(Matcher matcher) {
            return new IntVariable(Integer.parseInt(matcher.group(1)) + 40);
        }
    });

    /**
     * Traced: the variable gives 42, <b> is escaped, \n becomes <br/>, the link's & is escaped
     * inside href, and \{ becomes a plain { with the space before it kept.
     */
    @Test
    public void fillsVariablesLinksAndBreaks() throws Exception {
        // text is HTML-escaped, a backslash keeps the next character as it is
        assertEquals("You have 42 &lt;b&gt; unread<br/><a href=\"https://example.com/inbox?a=1&amp;b=2\">Open inbox</a> {x}",
                parser.parse("You have {{/folders/2/unread}} <b> unread\n[Open inbox](https://example.com/inbox?a=1&b=2) \\{x}"));
    }

    @Test
    public void rejectsBrokenTextAndUnknownVariables() throws Exception {
        try {
            // An unclosed {{ is a ParseException.
            parser.parse("{{/folders/2/unread");
            fail();
        } catch (ParseException expected) {
        }
        try {
            // A well-formed variable that no resolver matches fails as PrepareEntityException, not
            // ParseException.
            parser.parse("{{/profile/days_registered}}");
            fail();
        } catch (PrepareEntityException expected) {
        }
    }
}
