package ru.pelraro.mailbox.content;

/**
 * Picks the entity manager of a data manager that a list screen loads its items with.
 */
public interface EntityManagerFactory<T, ID> {

    EntityManager<T, ID> create(DataManager dataManager);
}
