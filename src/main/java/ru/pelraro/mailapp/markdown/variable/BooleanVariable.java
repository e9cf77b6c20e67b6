/*
 * Holds one fixed boolean and passes it to the visitor's visitBoolean, so each visitor decides how
 * booleans are rendered.
 */
package ru.pelraro.mailapp.markdown.variable;

public class BooleanVariable extends Variable  {
    private final boolean value;

    public BooleanVariable(boolean value) {
        this.value = value;
    }

    @Override
    public <T> T accept(Visitor<T> visitor) throws VariableFormatException {
        return visitor.visitBoolean(value);
    }
}
