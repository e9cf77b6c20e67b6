/*
 * Immutable, serializable triple of a variable name, a comparison clause and a value, compared by
 * all three fields, any of which may be null.
 */
package ru.pelraro.mailbox.content;

import java.io.Serializable;

public class Condition implements Serializable {
    private final String mVariable;
    private final Clause mClause;
    private final String mValue;

    public Condition(final String variable, final Clause clause, final String value) {
        mVariable = variable;
        mClause = clause;
        mValue = value;
    }

    public String getVariable() {
        return mVariable;
    }

    public Clause getClause() {
        return mClause;
    }

    public String getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return "Condition{" +
                "mVariable='" + mVariable + '\'' +
                ", mClause='" + mClause + '\'' +
                ", mValue='" + mValue + '\'' +
                '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Condition)) {
            return false;
        }

        final Condition that = (Condition) o;
        // The clause is compared by identity because enum constants are singletons; the strings
        // use null-tolerant equals.
        return (mVariable != null ? mVariable.equals(that.mVariable) : that.mVariable == null)
                && mClause == that.mClause
                && (mValue != null ? mValue.equals(that.mValue) : that.mValue == null);

    }

    @Override
    public int hashCode() {
        // Mixes the three fields with factor 31 in the same order as equals, with a null field
        // counting as 0, so equal conditions hash alike.
        int result = mVariable != null ? mVariable.hashCode() : 0;
        result = 31 * result + (mClause != null ? mClause.hashCode() : 0);
        result = 31 * result + (mValue != null ? mValue.hashCode() : 0);
        return result;
    }

    /**
     * Only names the comparison kinds; nothing here evaluates a condition against a value.
     */
    public enum Clause {
        GREATER,
        LESS,
        EQUAL,
        NOT_EQUAL,
        GREATER_OR_EQUAL,
        LESS_OR_EQUAL,
        MATCH
    }
}
