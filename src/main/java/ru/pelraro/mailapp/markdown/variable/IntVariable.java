/*
 * Holds one fixed int and passes it to the visitor's visitInt, so the visitor chooses the result
 * type.
 */
package ru.pelraro.mailapp.markdown.variable;

public class IntVariable extends Variable {
    private final int value;

    public IntVariable(int value) {
        this.value = value;
    }

    @Override
    public <T> T accept(Visitor<T> visitor) throws VariableFormatException {
        return visitor.visitInt(value);
    }
}
