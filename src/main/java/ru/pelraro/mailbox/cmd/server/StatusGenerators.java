package ru.pelraro.mailbox.cmd.server;

/**
 * The names under which groups of HTTP answers are reported: each group is named after the
 * status class it produces.
 */
final class StatusGenerators {

    private StatusGenerators() {
    }

    abstract static class Generator {

        /**
         * The hundreds digit of the HTTP codes of the group.
         */
        protected abstract int getCode();

        protected abstract String getName();
    }

    static class RedirectGenerator extends Generator {

        @Override
        protected int getCode() {
            return 3;
        }

        @Override
        protected String getName() {
            return new Names.ClassName(CommandStatus.REDIRECT.class).get();
        }
    }

    static class BadRequestGenerator extends Generator {

        @Override
        protected int getCode() {
            return 4;
        }

        @Override
        protected String getName() {
            return new Names.ClassName(CommandStatus.BAD_REQUEST.class).get();
        }
    }

    static class ServerErrorGenerator extends Generator {

        @Override
        protected int getCode() {
            return 5;
        }

        @Override
        protected String getName() {
            return new Names.ClassName(CommandStatus.ERROR.class).get();
        }
    }

    interface Names {

        String get();

        /**
         * The simple name of a status class, e.g. "BAD_REQUEST".
         */
        class ClassName implements Names {
            private final Class<?> statusClass;

            ClassName(Class<?> statusClass) {
                this.statusClass = statusClass;
            }

            @Override
            public String get() {
                return statusClass.getSimpleName();
            }
        }
    }
}
