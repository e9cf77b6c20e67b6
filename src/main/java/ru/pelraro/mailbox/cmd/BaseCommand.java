/*
 * Lets a status-checking command react only to child commands whose class matches one of a fixed
 * set of constraint classes. Every constructor funnels into the four-argument one, which defaults
 * ignoreErrors to false when it is omitted. shouldHandleStatus delegates each decision to
 * matchesClass.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.Arrays;

import ru.pelraro.mailbox.content.MailboxContext;

public class BaseCommand<P, R> extends StatusCheckingCommand {

    private final Class<?>[] constraintClasses;

    public BaseCommand(Context context, MailboxContext mailboxContext, Class<?> constraintClass) {
        this(context, mailboxContext, false, constraintClass);
    }

    public BaseCommand(Context context, MailboxContext mailboxContext, boolean ignoreErrors, Class<?> constraintClass) {
        this(context, mailboxContext, ignoreErrors, new Class<?>[]{constraintClass});
    }

    public BaseCommand(Context context, MailboxContext mailboxContext, Class<?>[] constraintClasses) {
        this(context, mailboxContext, false, constraintClasses);
    }

    public BaseCommand(Context context, MailboxContext mailboxContext, boolean ignoreErrors, Class<?>[] constraintClasses) {
        super(context, mailboxContext, ignoreErrors);
        // The array is copied so later writes to the caller's array cannot change which commands
        // are matched.
        this.constraintClasses = Arrays.copyOf(constraintClasses, constraintClasses.length);
    }

    @Override
    protected boolean shouldHandleStatus(Command<?, ?> command) {
        return matchesClass(command.getClass());
    }


    /**
     * A class matches when a constraint is the class itself or one of its superclasses or
     * interfaces; an empty constraint array matches nothing.
     */
    private boolean matchesClass(Class<?> clazz) {
        boolean ret = false;
        for (Class<?> constraintClass : constraintClasses) {
            if (constraintClass.isAssignableFrom(clazz)) {
                ret = true;
                break;
            }
        }
        return ret;
    }
}
