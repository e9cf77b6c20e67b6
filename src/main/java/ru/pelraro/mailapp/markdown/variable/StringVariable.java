/*
 * Holds one fixed string and passes it unchanged to the visitor's visitString; a null value is
 * passed through as is.
 */
package ru.pelraro.mailapp.markdown.variable;

public class StringVariable extends Variable {
    private final String value;

    public StringVariable(String value) {
        this.value = value;
    }

    @Override
    public <T> T accept(Visitor<T> visitor) throws VariableFormatException {
        return visitor.visitString(value);
    }
}
