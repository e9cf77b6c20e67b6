/*
 * Looks up a URI in a VariableResolver and renders the resulting Variable as text through
 * ToStringVisitor. Both a missing variable and a formatting failure are reported as
 * PrepareEntityException, so callers handle a single error type.
 */
package ru.pelraro.mailapp.markdown.entity;

import ru.pelraro.mailapp.markdown.resolvers.VariableResolver;
import ru.pelraro.mailapp.markdown.variable.ToStringVisitor;
import ru.pelraro.mailapp.markdown.variable.Variable;
import ru.pelraro.mailapp.markdown.variable.VariableFormatException;

public class UriVariableEntity implements Entity {
    private final String uri;
    private final VariableResolver repository;

    public UriVariableEntity(String uri, VariableResolver repository) {
        this.uri = uri;
        this.repository = repository;
    }

    @Override
    public String resolve() throws PrepareEntityException {
        Variable var = repository.resolve(uri);
        // A null from the resolver is the only sign that the URI gave no variable, so it is
        // checked before visiting.
        if (var == null)
            throw new PrepareEntityException("Variable with uri " + uri + " cannot be parsed");
        try {
            return var.accept(new ToStringVisitor());
        } catch (VariableFormatException e) {
            throw new PrepareEntityException("Variable with uri " + uri + " cannot be converted to string");
        }
    }
}
