/*
 * Resolves a URL by asking a fixed list of resolvers in turn and returning the first non-null
 * variable. It returns null when none of them gives one.
 */
package ru.pelraro.mailapp.markdown.resolvers;

import android.content.Context;
import android.support.annotation.Nullable;

import ru.pelraro.mailapp.markdown.variable.Variable;

public class CompositeResolver implements VariableResolver {

    private final VariableResolver[] resolvers;

    public CompositeResolver(Context context) {
        // Order decides the winner, because the first non-null result returns at once. A resolver
        // that matches but returns null, such as UnreadResolver for an unknown folder, lets the
        // later resolvers still try.
        this.resolvers = new VariableResolver[]{
                new UnreadResolver(context),
                new PurchaseResolver(context),
                new BuildFlavorResolver(context),
                new PermissionResolver(context),
                new ThreadsEnabledResolver(context),
                new CurrentFolderResolver(context),
                new DaysRegisteredResolver(context),
                new VerifiedPhoneResolver(context),
                new PhoneOperatorResolver(context),
        };
    }

    @Nullable
    @Override
    public Variable resolve(String url) {
        for (VariableResolver resolver : resolvers) {
            Variable variable = resolver.resolve(url);
            if (variable != null) {
                return variable;
            }
        }
        return null;
    }
}
