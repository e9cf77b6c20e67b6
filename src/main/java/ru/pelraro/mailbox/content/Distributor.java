package ru.pelraro.mailbox.content;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A channel the app may have been installed through (a device maker, a shop), known from the
 * configuration by the system properties its devices carry: the app was installed through it when
 * every one of its variables is found among the system properties.
 */
public class Distributor implements Serializable {

    private static final long serialVersionUID = 5860735573993322617L;

    private final String mName;
    private final List<Variable> mVariables;

    public Distributor(String name, List<Variable> variables) {
        mName = name;
        mVariables = new ArrayList<>(variables);
    }

    public String getName() {
        return mName;
    }

    public List<Variable> getVariablies() {
        return mVariables;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Distributor that = (Distributor) o;
        return (mName != null ? mName.equals(that.mName) : that.mName == null) && mVariables.equals(that.mVariables);
    }

    @Override
    public int hashCode() {
        return 31 * (mName != null ? mName.hashCode() : 0) + mVariables.hashCode();
    }

    @Override
    public String toString() {
        return "Distributor{name=" + mName + ", variables=" + mVariables + '}';
    }

    /**
     * A system property (by name) whose value must match a regular expression. Variables sort in
     * the order the configuration lists them.
     */
    public static class Variable implements Serializable, Comparable<Variable> {

        private static final long serialVersionUID = -2101384373049521040L;

        private final int mOrder;
        private final String mName;
        private final String mRegex;

        public Variable(int order, String name, String regex) {
            mOrder = order;
            mName = name;
            mRegex = regex;
        }

        public String getName() {
            return mName;
        }

        public String getRegex() {
            return mRegex;
        }

        @Override
        public int compareTo(Variable another) {
            return mOrder < another.mOrder ? -1 : (mOrder == another.mOrder ? 0 : 1);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Variable that = (Variable) o;
            return mOrder == that.mOrder
                    && (mName != null ? mName.equals(that.mName) : that.mName == null)
                    && (mRegex != null ? mRegex.equals(that.mRegex) : that.mRegex == null);
        }

        @Override
        public int hashCode() {
            int result = mOrder;
            result = 31 * result + (mName != null ? mName.hashCode() : 0);
            result = 31 * result + (mRegex != null ? mRegex.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return mName + "~" + mRegex;
        }
    }
}
