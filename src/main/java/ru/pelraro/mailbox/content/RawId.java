package ru.pelraro.mailbox.content;

/**
 * An entity stored with a row id the database generates.
 */
public interface RawId<ID> {

    ID getGeneratedId();

    void setGeneratedId(ID id);
}
