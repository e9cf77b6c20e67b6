/*
 * Turns a parsed markdown node into an Entity, chosen by the numeric id of a ValueNode. Ids 0 and
 * 1 build their entity from the node's own value, which must be a String. Ids 2 to 5 wrap the
 * separate data argument. Variable entities share the resolver given to the constructor, so they
 * can look up runtime values.
 */
package ru.pelraro.mailapp.markdown;

import ru.pelraro.mailapp.markdown.entity.Entity;
import ru.pelraro.mailapp.markdown.entity.LineBreakEntity;
import ru.pelraro.mailapp.markdown.entity.LinkEntity;
import ru.pelraro.mailapp.markdown.entity.LiteralEntity;
import ru.pelraro.mailapp.markdown.entity.PlainTextEntity;
import ru.pelraro.mailapp.markdown.entity.PrepareEntityException;
import ru.pelraro.mailapp.markdown.entity.UriVariableEntity;
import ru.pelraro.mailapp.markdown.resolvers.VariableResolver;

public class EntityFactory {

    private final VariableResolver variableResolver;

    public EntityFactory(VariableResolver variableResolver) {
        this.variableResolver = variableResolver;
    }

    /**
     * For example, a ValueNode with id 3 and data "x" gives LinkEntity("x"). Id 7 throws
     * PrepareEntityException.
     */
    public Entity createEntity(Node node, String data) throws PrepareEntityException {
        Entity entity = null;
        // A node that is not a ValueNode skips the switch and the method returns null, so callers
        // must handle a null entity.
        if (node instanceof ValueNode) {
            ValueNode valueNode = (ValueNode) node;
            switch (valueNode.id) {
                case 0:
                    entity = createVariableEntity(valueNode);
                    break;
                case 1:
                    entity = createPlainTextEntity(valueNode);
                    break;
                case 2:
                    entity = new LiteralEntity(data);
                    break;
                case 3:
                    entity = new LinkEntity(data);
                    break;
                case 4:
                    entity = new LineBreakEntity(data);
                    break;
                case 5:
                    entity = new PlainTextEntity(data);
                    break;
                default:
                    throw new PrepareEntityException("Unable to create entity for node with id " + valueNode.id);
            }
        }
        return entity;
    }

    private Entity createVariableEntity(ValueNode valueNode) throws PrepareEntityException {
        // instanceof is false for null, so a missing value throws just as a non-String one does.
        if (valueNode.value instanceof String) {
            return new UriVariableEntity((String) valueNode.value, variableResolver);
        } else {
            throw new PrepareEntityException("Variable node should contain string value");
        }
    }

    private Entity createPlainTextEntity(ValueNode valueNode) throws PrepareEntityException {
        if (valueNode.value instanceof String) {
            return new PlainTextEntity((String) valueNode.value);
        } else {
            throw new PrepareEntityException("PlainText node should contain string value");
        }
    }
}
