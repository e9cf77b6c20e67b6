/*
 * Defines double dispatch for variables: each concrete variable calls exactly one Visitor method
 * with its raw value. That visitor's return type becomes the result of accept.
 */
package ru.pelraro.mailapp.markdown.variable;

public abstract class Variable {
    public abstract <T> T accept(Visitor<T> visitor) throws VariableFormatException;

    public interface Visitor<T> {
        T visitInt(int value) throws VariableFormatException;
        T visitString(String value) throws VariableFormatException;
        T visitBoolean(boolean value) throws VariableFormatException;
    }
}
