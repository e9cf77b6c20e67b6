package ru.pelraro.util.log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Rewrites text before it leaves the app (log lines, debug archives) by running it through
 * every registered {@link Constraint} in the order they were added.
 */
public class FilteringStrategy {

    private final Set<Constraint> constraints = new LinkedHashSet<>();

    /**
     * An equal constraint that is already registered is not added twice.
     */
    public synchronized void addConstraint(Constraint constraint) {
        constraints.add(constraint);
    }

    public synchronized Collection<Constraint> getConstraints() {
        return new ArrayList<>(constraints);
    }

    public String filter(String text) {
        String result = text;
        for (Constraint constraint : getConstraints()) {
            result = constraint.apply(result);
        }
        return result;
    }

    /**
     * One rewriting rule. Implementations define equals, so equal rules count once.
     */
    public interface Constraint {
        String apply(String text);
    }
}
