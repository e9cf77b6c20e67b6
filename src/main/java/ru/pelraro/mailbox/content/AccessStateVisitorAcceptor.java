package ru.pelraro.mailbox.content;

/**
 * Lets a host's access processor, restored from saved state, find the live access callbacks
 * after the host and its fragments were recreated.
 */
public interface AccessStateVisitorAcceptor {

    void acceptVisitor(Visitor visitor);

    interface Visitor {

        /**
         * Called for each live callback; a restored copy equal to it is replaced by it.
         */
        void visit(AccessCallBack callBack);
    }
}
