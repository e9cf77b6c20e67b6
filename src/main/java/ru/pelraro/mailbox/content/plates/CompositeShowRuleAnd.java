package ru.pelraro.mailbox.content.plates;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import ru.pelraro.presentation.EventsAcceptor;

/**
 * Shown only when every one of its rules lets the plate be shown. Events go to every rule.
 */
public class CompositeShowRuleAnd implements ShowRule {

    private final List<ShowRule> mRules;

    public CompositeShowRuleAnd(ShowRule... rules) {
        mRules = Arrays.asList(rules);
    }

    @Override
    public void accept(EventsAcceptor.Event event) {
        for (ShowRule rule : mRules) {
            rule.accept(event);
        }
    }

    @Override
    public boolean canBeShown(Context context) {
        for (ShowRule rule : mRules) {
            if (!rule.canBeShown(context)) {
                return false;
            }
        }
        return true;
    }
}
