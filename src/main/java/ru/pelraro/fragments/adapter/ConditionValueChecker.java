/*
 * Evaluates a typed variable value against an expected value held as a string, under one
 * comparison clause, and returns the outcome as a Boolean visitor result. Each visit callback
 * forwards to the compare method for its type. That method converts the expected string to the
 * same type and then switches on the clause. An unparsable number, a bad regular expression or a
 * clause the type does not support is reported as VariableFormatException, not as a false result.
 */
package ru.pelraro.fragments.adapter;

import android.text.TextUtils;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import ru.pelraro.mailapp.markdown.variable.Variable;
import ru.pelraro.mailapp.markdown.variable.VariableFormatException;
import ru.pelraro.mailbox.content.Condition;

public class ConditionValueChecker implements Variable.Visitor {
    /**
     * Raw right-hand side of the comparison. It is parsed again on every call, so one instance can
     * be reused for any value type.
     */
    private final String expected;
    private final Condition.Clause clause;

    public ConditionValueChecker(String expected, Condition.Clause clause) {
        this.expected = expected;
        this.clause = clause;
    }

    @Override
    public Object visitInt(int v) throws VariableFormatException {
        return compareInt(v);
    }

    @Override
    public Object visitString(String v) throws VariableFormatException {
        return compareString(v);
    }

    @Override
    public Object visitBoolean(boolean v) throws VariableFormatException {
        return compareBoolean(v);
    }

    /**
     * Example: expected "10" with GREATER gives true for 12 and false for 10. Only integers can
     * use the ordering clauses.
     */
    public Boolean compareInt(int actual) throws VariableFormatException {
        int value;
        try {
            // A null or non-numeric expected string raises NumberFormatException here. That
            // exception is rethrown as the checker's own format exception.
            value = Integer.parseInt(expected);
        } catch (NumberFormatException e) {
            throw new VariableFormatException("Value '" + expected + "' is not a number");
        }
        switch (clause) {
            case GREATER:
                return actual > value;
            case LESS:
                return actual < value;
            case EQUAL:
                return actual == value;
            case NOT_EQUAL:
                return actual != value;
            case GREATER_OR_EQUAL:
                return actual >= value;
            case LESS_OR_EQUAL:
                return actual <= value;
            // String and boolean clauses such as MATCH end up here for integers.
            default:
                throw new VariableFormatException("Unsupported clause " + clause);
        }
    }

    public Boolean compareString(String actual) throws VariableFormatException {
        switch (clause) {
            case EQUAL:
                // TextUtils.equals treats two nulls as equal, so a null value with a null expected
                // counts as EQUAL.
                return TextUtils.equals(actual, expected);
            case NOT_EQUAL:
                return !TextUtils.equals(actual, expected);
            case MATCH:
                try {
                    // matches() needs the whole value to fit the pattern, so "ab" against "a" is
                    // false. The pattern is compiled again on each call.
                    return Pattern.compile(expected).matcher(actual).matches();
                } catch (PatternSyntaxException e) {
                    throw new VariableFormatException("Pattern syntax error: " + e.getMessage());
                }
            default:
                throw new VariableFormatException("Unsupported clause " + clause);
        }
    }

    public Boolean compareBoolean(boolean actual) throws VariableFormatException {
        // Boolean.valueOf yields true only for "true" in any letter case; anything else, null
        // included, becomes false. For example, expected "yes" with EQUAL matches a false value.
        boolean value = Boolean.valueOf(expected);
        switch (clause) {
            case EQUAL:
                return value == actual;
            case NOT_EQUAL:
                return value != actual;
            default:
                throw new VariableFormatException("Unsupported clause " + clause);
        }
    }
}
