package ru.pelraro.mailbox.content;

/**
 * An entity with an identity of its own (a server id, a login, a folder id), as opposed to the
 * row id a database generates for it (see RawId).
 */
public interface Identifier<ID extends Comparable<ID>> {

    ID getId();

    void setId(ID id);
}
