package ru.pelraro;

import ru.pelraro.mailbox.content.HtmlFormatter;

/**
 * Registers the {@link HtmlFormatter} that prepares message HTML for the reading screen; built on
 * first use.
 */
class HtmlFormatterSetup extends LazyServiceSetup<HtmlFormatter> {

    HtmlFormatterSetup() {
        super(HtmlFormatter.class);
    }

    @Override
    public HtmlFormatter create(MailApplication application) {
        return new HtmlFormatter(new HtmlFormatter.FormatterParams(application));
    }
}
