/*
 * A prefetcher state whose createCommand returns null, so it has no command to run. It takes its
 * mailbox context from the data manager instead of a parameter.
 */
package ru.pelraro.mailbox.content.impl.prefetch;

import ru.pelraro.mailbox.cmd.prefetch.BasePrefetcher;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Loads nothing; the user's next signal starts prefetching again.
 */
public class IdlePrefectherState extends PrefetcherState {

    public IdlePrefectherState(StateContainer stateContainer, CommonDataManager dataManager) {
        // The context is read from the data manager once, when the state is built.
        super(stateContainer, dataManager, dataManager.getMailboxContext());
    }

    @Override
    BasePrefetcher createCommand() {
        return null;
    }
}
