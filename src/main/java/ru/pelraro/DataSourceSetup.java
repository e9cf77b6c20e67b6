package ru.pelraro;

/**
 * Registers the {@link SyncCommandBuilder} that builds the commands syncing the mail lists with
 * the server, with the folder filters applied.
 */
class DataSourceSetup extends LazyServiceSetup<SyncCommandBuilder> {

    DataSourceSetup() {
        super(SyncCommandBuilder.class);
    }

    @Override
    public SyncCommandBuilder create(MailApplication application) {
        return new FilterSyncCommandBuilder(application);
    }
}
