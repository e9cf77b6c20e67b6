/*
 * Runs a group of commands as one authorization and reports ProgressStep updates to registered
 * observers while it waits on each command's future. The wait is done in stages: each step
 * supplies a timeout in seconds, and when that timeout expires the group moves to the next step,
 * notifies observers again and keeps waiting on the same future. The current step is kept in a
 * field, so a later future resumes from the step an earlier one reached. Cancellation or failure
 * stores an error status as the group's result and then removes all commands.
 */
package ru.pelraro.auth.request;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.CancelledException;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CompositeCommand;
import ru.pelraro.mailbox.cmd.ObservableCommand;
import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class AuthorizeCommandGroup extends CompositeCommand implements ObservableCommand<ProgressStep> {

    /**
     * Shared by all futures of the group and never reset here, so once a step is reached it stays
     * current for later commands; a null value switches waiting to the superclass's own strategy.
     */
    private ProgressStep mCurrentStep = ProgressStep.CONNECTING;
    /**
     * Copy-on-write lets observers be added or removed while notifyObservers is iterating, without
     * a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<ProgressObserver<ProgressStep>> mProgressObservers =
            new CopyOnWriteArrayList<>();

    public AuthorizeCommandGroup(Command<?, ?>... commands) {
        this();
        for (Command<?, ?> command : commands) {
            addCommand(command);
        }
    }

    public AuthorizeCommandGroup() {
    }

    @Override
    public void addObserver(ProgressObserver<ProgressStep> observer) {
        mProgressObservers.add(observer);
    }

    public void addObservers(Collection<ProgressObserver<ProgressStep>> observers) {
        for (ProgressObserver<ProgressStep> observer : observers) {
            addObserver(observer);
        }
    }

    @Override
    public void removeObserver(ProgressObserver<ProgressStep> observer) {
        mProgressObservers.remove(observer);
    }

    /**
     * Returns the live list, so changes made through it affect later notifications.
     */
    @Override
    public List<ProgressObserver<ProgressStep>> getObservers() {
        return mProgressObservers;
    }

    @Override
    public void notifyObservers(ProgressStep step) {
        for (ProgressObserver<ProgressStep> observer : mProgressObservers) {
            if (observer != null) {
                observer.updateProgress(step);
            }
        }
    }

    @Nullable
    @Override
    protected <T> T getResultFromFuture(Future<T> future) {
        // Stays null when waiting fails, and in that case the stored result is the error status
        // rather than a command result.
        T result = null;
        try {
            result = getResultFromAuthorizeRequest(future, mCurrentStep);
            setResult(result);
        } catch (CancelledException | CancellationException e) {
            setErrorResult(new CommandStatus.CANCELLED<T>(), e);
        } catch (InterruptedException | ExecutionException e) {
            setErrorResult(new CommandStatus.ERROR<T>(e), e);
        }
        return result;
    }

    @Nullable
    private <T> T getResultFromAuthorizeRequest(Future<T> future, @Nullable ProgressStep currentStep) throws ExecutionException, InterruptedException {
        T result;
        try {
            // Reached with null when there is no step to start from or when the last step's
            // getNextStep returns null; the superclass then decides how long to wait.
            if (currentStep == null) {
                result = super.getResultFromFuture(future);
            } else {
                notifyObservers(currentStep);
                // For example, a step with timeout 10 notifies observers once and then blocks for
                // at most 10 seconds before the catch below advances the step.
                result = future.get(currentStep.getTimeout(), TimeUnit.SECONDS);
            }
        } catch (TimeoutException e) {
            // Step timed out: advance to the next progress step and keep waiting.
            mCurrentStep = currentStep.getNextStep();
            // Each timeout adds one recursion level, so the depth equals the number of steps
            // passed through for this future.
            result = getResultFromAuthorizeRequest(future, mCurrentStep);
        }
        return result;
    }

    private void setErrorResult(CommandStatus<?> status, Exception e) {
        e.printStackTrace();
        setResult(status);
        removeAllCommands();
    }
}
