package ru.pelraro;

import ru.pelraro.mailapp.markdown.MarkdownParser;
import ru.pelraro.mailapp.markdown.resolvers.CompositeResolver;

/**
 * Registers the {@link MarkdownParser} the plates' texts are read with.
 */
class MarkdownSetup extends LazyServiceSetup<MarkdownParser> {

    MarkdownSetup() {
        super(MarkdownParser.class);
    }

    @Override
    public MarkdownParser create(MailApplication application) {
        return new MarkdownParser(new CompositeResolver(application));
    }
}
