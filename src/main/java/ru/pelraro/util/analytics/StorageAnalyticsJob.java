/*
 * Scheduled job that, when run, builds a StorageAnalyticsCommand from the account store, the mail
 * content database helper and the app component, each found through the given context.
 */
package ru.pelraro.util.analytics;

import android.content.Context;

import ru.pelraro.AppComponent;
import ru.pelraro.auth.AccountStore;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.BaseSqliteOpenHelper;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.util.scheduling.Job;

public class StorageAnalyticsJob extends Job {

    public StorageAnalyticsJob() {
        super(StorageAnalyticsJob.class.getSimpleName());
    }

    /**
     * Identity equality: two instances never compare equal, even though both pass the same name to
     * the superclass.
     */
    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    @Override
    protected Command<?, CommandStatus<?>> createCommand(Context context) {
        // Dependencies are looked up anew on every call, from the context that is passed in.
        AccountStore authenticator = Authenticator.getAccountStore(context);
        BaseSqliteOpenHelper dbHelper = MailContentProvider.getDataBaseHelper(context, "com.my.mailbox.content");
        AppComponent settings = AppComponent.from(context);
        return new StorageAnalyticsCommand(context, authenticator, dbHelper, settings);
    }
}
