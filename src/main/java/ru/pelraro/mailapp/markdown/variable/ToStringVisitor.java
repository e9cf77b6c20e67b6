/*
 * Renders each variable kind as text. Ints and booleans use the standard toString forms, so 42
 * becomes "42" and true becomes "true", while strings are returned unchanged. Each visit method
 * delegates to a public, non-final format method that a subclass can override for one kind.
 */
package ru.pelraro.mailapp.markdown.variable;

public class ToStringVisitor implements Variable.Visitor<String> {
    @Override
    public String visitInt(int value) throws VariableFormatException {
        return formatInt(value);
    }

    @Override
    public String visitString(String value) throws VariableFormatException {
        return formatString(value);
    }

    @Override
    public String visitBoolean(boolean value) throws VariableFormatException {
        return formatBoolean(value);
    }

    public String formatInt(int value) {
        return Integer.toString(value);
    }

    public String formatString(String value) {
        return value;
    }

    public String formatBoolean(boolean value) throws VariableFormatException {
        return Boolean.toString(value);
    }
}
