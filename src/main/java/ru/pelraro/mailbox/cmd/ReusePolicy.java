/*
 * Describes how a command may be matched for reuse, as a key object paired with a cancel-listener
 * class. ClassReusePolicy keys on the wrapped command. SelfCommandTarget and its subclasses key on
 * the policy instance itself, so by identity each such instance matches only itself.
 */
package ru.pelraro.mailbox.cmd;

public abstract class ReusePolicy {

    public abstract Object getResult();

    public abstract Class<? extends CommandCancelListener> getHandlerClass();

    /**
     * Defaults to the reuse result; none of the policies here override it.
     */
    public Object getKey() {
        return getResult();
    }

    public Class<? extends CommandController> getControllerClass() {
        return getHandlerClass();
    }

    public static class ClassReusePolicy extends ReusePolicy {

        private final Command<?, ?> command;

        private final Class<? extends CommandCancelListener> handlerClass;

        public ClassReusePolicy(Command<?, ?> command) {
            this.command = command;
            // Without an explicit handler class, cancellation uses NoOpCommandCancelListener.
            this.handlerClass = NoOpCommandCancelListener.class;
        }

        public ClassReusePolicy(Command<?, ?> command, Class<? extends CommandCancelListener >handlerClass) {
            this.command = command;
            this.handlerClass = handlerClass;
        }

        @Override
        public Object getResult() {
            return command;
        }

        @Override
        public Class<? extends CommandCancelListener> getHandlerClass() {
            return handlerClass;
        }
    }

    public static class SelfCommandTarget extends ReusePolicy {

        @Override
        public Object getResult() {
            // The policy instance is its own key.
            return this;
        }

        @Override
        public Class<? extends CommandCancelListener> getHandlerClass() {
            return NoOpCommandCancelListener.class;
        }
    }

    /**
     * No reuse: every command runs on its own.
     */
    public static class Default extends SelfCommandTarget {
    }

    /**
     * No reuse: every command runs on its own.
     */
    public static class Unique extends SelfCommandTarget {
    }
}
