package ru.pelraro.mailapp.markdown.entity;

/**
 * A line break of the text, kept as a break in the HTML.
 */
public class LineBreakEntity implements Entity {

    private final String data;

    public LineBreakEntity(String data) {
        this.data = data;
    }

    @Override
    public String resolve() throws PrepareEntityException {
        if (!"\n".equals(data)) {
            throw new PrepareEntityException("Not a line break");
        }
        return "<br/>";
    }
}
