package ru.pelraro.mailbox.content;

import org.apache.commons.collections4.Transformer;

/**
 * Turns each item of a collection into its id, e.g. profiles into their logins.
 */
public class CollectionToIdsTransformer<ID extends Comparable<ID>> implements Transformer<Identifier<ID>, ID> {

    @Override
    public ID transform(Identifier<ID> item) {
        return item.getId();
    }
}
