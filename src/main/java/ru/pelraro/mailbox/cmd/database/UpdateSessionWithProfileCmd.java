/*
 * Saves a mailbox profile on the DATABASE executor while keeping its place in the account
 * ordering. A profile whose login is already stored keeps the stored order number and is
 * overwritten. A new profile is inserted with an order number one above that of the profile
 * sorting last; if that profile has 2, the new one gets 3. SQL errors are logged and returned
 * inside the response instead of being thrown.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "UpdateSessionWithProfileCmd", logLevel = Level.D)
public class UpdateSessionWithProfileCmd extends DatabaseCommand<MailboxProfile, MailboxProfile, String> {

    private static final Log log = Log.getLog(UpdateSessionWithProfileCmd.class);

    public UpdateSessionWithProfileCmd(Context context, MailboxProfile profile) {
        super(context, MailboxProfile.class, profile);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        return commandContext.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) throws SQLException {
        try {
            // All profiles are loaded and sorted by their natural order, so the last element
            // supplies the base for a new order number.
            List<MailboxProfile> profileList = dao.queryForAll();
            Collections.sort(profileList);
            MailboxProfile profileFromDb = dao.queryForId(getParams().getLogin());
            if (profileFromDb != null) {
                // Copying the stored order number before the update keeps an existing account in
                // its place, even when the params carry a different number.
                getParams().setOrderNumber(profileFromDb.getOrderNumber());
                // Do update
                dao.update(getParams());
            } else {
                // Do insert
                if (profileList.size() > 0) {
                    // Only reached when profiles exist; with none, the params keep the order
                    // number they already hold.
                    MailboxProfile lastProfile = profileList.get(profileList.size() - 1);
                    int maxOrder = lastProfile.getOrderNumber();
                    getParams().setOrderNumber(maxOrder + 1);
                }
                log.d("Inserting " + getParams() + " to DB");
                int result = dao.create(getParams());
                // create returns the number of inserted rows, so 1 means the insert succeeded.
                log.d("Insert " + (result == 1 ? "succeed" : "failed"));
            }
            return new AsyncDbHandler.CommonResponse<MailboxProfile, String>(0);
        } catch (SQLException e) {
            // Failures end up in the response, so callers must check it rather than expect an
            // exception.
            log.e("Error while registering new account", e);
            return new AsyncDbHandler.CommonResponse<MailboxProfile, String>(e);
        }
    }
}
