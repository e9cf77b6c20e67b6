package ru.pelraro.mailbox.content;

import java.io.Serializable;

/**
 * Whether a detachable is dropped at its host's first detach instead of waiting for the next
 * attach.
 */
public interface SingleDetach extends Serializable {

    boolean isSingleDetach();

    class True implements SingleDetach {

        private static final long serialVersionUID = 6164001455416418916L;

        @Override
        public boolean isSingleDetach() {
            return true;
        }
    }

    class False implements SingleDetach {

        private static final long serialVersionUID = -2946815935018006455L;

        @Override
        public boolean isSingleDetach() {
            return false;
        }
    }
}
