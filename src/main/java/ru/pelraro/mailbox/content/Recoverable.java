package ru.pelraro.mailbox.content;

import java.io.Serializable;

/**
 * Whether a detachable is saved with its host's state and comes back after recreation.
 */
public interface Recoverable extends Serializable {

    boolean isRecoverable();

    class True implements Recoverable {

        private static final long serialVersionUID = 2279911587215391637L;

        @Override
        public boolean isRecoverable() {
            return true;
        }
    }

    class False implements Recoverable {

        private static final long serialVersionUID = -4133573187306152178L;

        @Override
        public boolean isRecoverable() {
            return false;
        }
    }
}
