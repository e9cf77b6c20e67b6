package ru.pelraro.mailbox.content.plates;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.adapter.ConditionValueChecker;
import ru.pelraro.mailapp.markdown.resolvers.CompositeResolver;
import ru.pelraro.mailapp.markdown.variable.Variable;
import ru.pelraro.mailapp.markdown.variable.VariableFormatException;
import ru.pelraro.mailbox.content.Condition;
import ru.pelraro.presentation.EventsAcceptor;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Shown only while every condition holds: each names a variable of the app (unread count,
 * permission, current folder, ...), which is compared with the condition's value by its clause.
 * A variable that cannot be resolved or compared fails its condition.
 */
@LogConfig(logLevel = Level.D, logTag = "ConditionRule")
public class ConditionRule implements ShowRule {

    private static final Log LOG = Log.getLog(ConditionRule.class);

    private final List<Condition> mConditions;

    public ConditionRule(List<Condition> conditions) {
        mConditions = new ArrayList<>(conditions);
    }

    @Override
    public void accept(EventsAcceptor.Event event) {
        // Nothing to do here
    }

    @Override
    public boolean canBeShown(Context context) {
        CompositeResolver resolver = new CompositeResolver(context);
        for (Condition condition : mConditions) {
            if (!holds(resolver, condition)) {
                return false;
            }
        }
        return true;
    }

    private static boolean holds(CompositeResolver resolver, Condition condition) {
        Variable variable = resolver.resolve(condition.getVariable());
        if (variable == null || condition.getClause() == null) {
            LOG.w("Cannot check " + condition);
            return false;
        }
        try {
            return Boolean.TRUE.equals(variable.accept(new ConditionValueChecker(condition.getValue(), condition.getClause())));
        } catch (VariableFormatException e) {
            LOG.w("Cannot compare " + condition, e);
            return false;
        }
    }
}
