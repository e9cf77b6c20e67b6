/*
 * Answers any URL containing "/build_config/flavor" with one fixed string variable. The result is
 * the same whatever the rest of the URL or the context holds.
 */
package ru.pelraro.mailapp.markdown.resolvers;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.regex.Matcher;

import ru.pelraro.mailapp.markdown.variable.StringVariable;
import ru.pelraro.mailapp.markdown.variable.Variable;

public class BuildFlavorResolver extends BaseResolver {

    public BuildFlavorResolver(Context context) {
        super("/build_config/flavor", context);
    }

    @Nullable
    @Override
    protected Variable resolveMatch(Matcher matcher) {
        return new StringVariable("my_com");
    }
}
