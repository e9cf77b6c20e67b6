/*
 * Shows a plate only when it has text that parses as markdown. The check has a side effect: it
 * stores the parsed result back into the plate's text info, so calling canBeShown is also what
 * prepares the text for display.
 */
package ru.pelraro.mailbox.content.plates;

import android.content.Context;

import ru.pelraro.mailapp.markdown.MarkdownParser;
import ru.pelraro.mailapp.markdown.ParseException;
import ru.pelraro.mailapp.markdown.entity.PrepareEntityException;
import ru.pelraro.mailbox.content.CustomPlateInfo;
import ru.pelraro.presentation.EventsAcceptor;
import ru.pelraro.util.log.Log;
import ru.pelraro.utils.Locator;

public class TextMarkdownRule implements ShowRule {

    public final static Log LOG = Log.getLog(TextMarkdownRule.class);

    private final CustomPlateInfo mCustomPlateInfo;

    public TextMarkdownRule(CustomPlateInfo customPlateInfo) {
        mCustomPlateInfo = customPlateInfo;
    }

    @Override
    public void accept(EventsAcceptor.Event event) {
        // Nothing to do here
    }

    @Override
    public boolean canBeShown(Context context) {
        return formatPlateText(context, mCustomPlateInfo);
    }

    /**
     * Returns false without parsing when the plate has no text. A ParseException or
     * PrepareEntityException is logged and also yields false, and setFormattedText is never
     * reached, so the formatted text keeps its previous value.
     */
    private boolean formatPlateText(Context context, CustomPlateInfo plateInfo) {
        // The parser is looked up through the Locator on every call rather than kept in a field.
        MarkdownParser markdownParser = Locator.from(context).locate(MarkdownParser.class);
        CustomPlateInfo.TextInfo textInfo = plateInfo.getText();
        boolean isFormatted;

        if (textInfo == null) {
            isFormatted = false;
        } else {
            try {
                textInfo.setFormattedText(markdownParser.parse(textInfo.getText()));
                isFormatted = true;
            } catch (ParseException | PrepareEntityException e) {
                LOG.e("Unable to parse text of plate", e);
                isFormatted = false;
            }
        }

        return isFormatted;
    }
}
