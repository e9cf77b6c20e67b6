package ru.pelraro.mailbox.content;

import java.io.Serializable;

/**
 * One condition of a mail filter: the header it looks at and the value it looks for.
 */
public class FilterCondition implements Serializable {

    private static final long serialVersionUID = -3315024658327513104L;

    /**
     * The headers a filter can test.
     */
    public enum Field {
        FROM,
        TO,
        SUBJECT
    }

    private final Field mField;
    private final String mValue;

    public FilterCondition(Field field, String value) {
        mField = field;
        mValue = value;
    }

    public Field getField() {
        return mField;
    }

    /**
     * Whether the condition tests the sender; only those conditions can be edited in the app.
     */
    public boolean isFrom() {
        return mField == Field.FROM;
    }

    public String getValue() {
        return mValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FilterCondition that = (FilterCondition) o;
        return mField == that.mField && (mValue != null ? mValue.equals(that.mValue) : that.mValue == null);
    }

    @Override
    public int hashCode() {
        return 31 * (mField != null ? mField.hashCode() : 0) + (mValue != null ? mValue.hashCode() : 0);
    }
}
