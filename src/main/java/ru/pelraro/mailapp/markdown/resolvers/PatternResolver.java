/*
 * Base for resolvers keyed by a regular expression, which is compiled once in the constructor.
 * resolve uses find, so the pattern can match anywhere inside the URL rather than the whole
 * string. The matcher is passed on so that subclasses can read capture groups.
 */
package ru.pelraro.mailapp.markdown.resolvers;

import android.support.annotation.Nullable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.mailapp.markdown.variable.Variable;

public abstract class PatternResolver implements VariableResolver {

    private final Pattern pattern;

    public PatternResolver(String pattern) {
        this.pattern = Pattern.compile(pattern);
    }

    @Nullable
    @Override
    public Variable resolve(String url) {
        Matcher matcher = pattern.matcher(url);
        // On no match this returns null without calling the subclass.
        return matcher.find() ? resolveMatch(matcher) : null;
    }

    @Nullable
    protected abstract Variable resolveMatch(Matcher matcher);
}
