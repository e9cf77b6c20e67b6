/*
 * Answers "/threads_enabled" with the thread-view setting read from BaseSettingsActivity, as a
 * boolean variable.
 */
package ru.pelraro.mailapp.markdown.resolvers;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.regex.Matcher;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailapp.markdown.variable.BooleanVariable;
import ru.pelraro.mailapp.markdown.variable.Variable;

public class ThreadsEnabledResolver extends BaseResolver {

    public ThreadsEnabledResolver(Context context) {
        super("/threads_enabled", context);
    }

    @Nullable
    @Override
    protected Variable resolveMatch(Matcher matcher) {
        return new BooleanVariable(BaseSettingsActivity.isThreadsEnabled(getContext()));
    }
}
