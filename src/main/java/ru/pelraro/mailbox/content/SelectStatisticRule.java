package ru.pelraro.mailbox.content;

import java.util.Collection;

/**
 * Picks, from one source item, the items a statistics record is written for.
 */
public interface SelectStatisticRule<T, F> {

    Collection<T> apply(F from);
}
