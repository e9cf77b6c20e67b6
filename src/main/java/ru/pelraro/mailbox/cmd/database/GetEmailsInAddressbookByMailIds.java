/*
 * Treats the params' addresses as message _id values within one account, loads those messages and
 * returns the set of their sender emails. Unlike its base it runs on the "DATABASE" executor.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.MailMessage;

public class GetEmailsInAddressbookByMailIds extends GetEmailsInAddressbookBase<GetEmailsInAddressbookBase.AddressParams>{



    public GetEmailsInAddressbookByMailIds(Context context, AddressParams addressParams) {
        super(context, addressParams);
    }

    @Override
    @NonNull
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("DATABASE");
    }


    @Override
    protected Set<String> collectEmails(Dao<MailMessage, Integer> dao, String... addresses) throws SQLException  {
        Set<String> allEmails = new HashSet<String>();
        // Ids that match no message of the account are simply absent from the result, so fewer
        // senders than ids can come back.
        List<MailMessage> mailMessages = dao.queryBuilder().where().
                eq("account", getParams().getAccount()).and().in("_id", (Object[]) addresses).query();
        for (MailMessage message : mailMessages) {
            // Several messages from one sender contribute one entry; a message with a null From
            // adds null to the set.
            allEmails.add(getSenderAddress(message));
        }
        return allEmails;
    }

}
