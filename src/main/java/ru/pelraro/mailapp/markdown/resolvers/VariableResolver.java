/*
 * Contract for mapping a URL to a Variable; null means this resolver gives no value for it.
 */
package ru.pelraro.mailapp.markdown.resolvers;

import android.support.annotation.Nullable;

import ru.pelraro.mailapp.markdown.variable.Variable;

public interface VariableResolver {

    @Nullable
    Variable resolve(String url);
}
