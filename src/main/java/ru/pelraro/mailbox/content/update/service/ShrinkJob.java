package ru.pelraro.mailbox.content.update.service;

import android.content.Context;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.scheduling.Job;

/**
 * The background job that shrinks the database and the accounts' files (ShrinkCommand). All
 * shrink jobs are equal, so a unique one is scheduled only once.
 */
public class ShrinkJob extends Job {

    private static final long serialVersionUID = -4390781906251528911L;

    public ShrinkJob() {
        super("ShrinkJob");
    }

    @Override
    protected Command<?, CommandStatus<?>> createCommand(Context context) {
        return new ShrinkCommand(context);
    }

    @Override
    public boolean equals(Object o) {
        return o != null && getClass() == o.getClass();
    }

    @Override
    public int hashCode() {
        return getClass().getName().hashCode();
    }
}
