/*
 * Sorts an HTTP status code into its hundreds class and names each class after its status
 * generator.
 */
package ru.pelraro.mailbox.cmd.server;

enum ResponseGroup {
    OK_GROUP(2, new OkGroupGenerator()),
    REDIRECT_GROUP(3, new StatusGenerators.RedirectGenerator()),
    BAD_REQUEST_GROUP(4, new StatusGenerators.BadRequestGenerator()),
    INTERNAL_SERVER_ERROR(5, new StatusGenerators.ServerErrorGenerator()),
    OTHER(-100, null);

    private final int mCode;
    private final transient StatusGenerators.Generator mGenerator;

    ResponseGroup(int code, StatusGenerators.Generator generator) {
        mCode = code;
        mGenerator = generator;
    }

    /**
     * Compares code / 100 with each group's number, so 404 gives 4 and BAD_REQUEST_GROUP, while
     * 102 gives 1, matches no group and returns OTHER.
     */
    public static ResponseGroup from(int code) {
        for (ResponseGroup responseGroup : values()) {
            if (responseGroup.mCode == code / 100) {
                return responseGroup;
            }
        }
        return OTHER;
    }

    public String getValue() {
        // OTHER has no generator, so its value is the constant's own name.
        return mGenerator == null ? name() : mGenerator.getName();
    }

    private static class OkGroupGenerator extends StatusGenerators.Generator {

        @Override
        protected int getCode() {
            return 2;
        }

        @Override
        protected String getName() {
            return new StatusGenerators.Names.ClassName(CommandStatus.OK.class).get();
        }
    }
}
