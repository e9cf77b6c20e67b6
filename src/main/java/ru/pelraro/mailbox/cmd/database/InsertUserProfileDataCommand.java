package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailapp.service.profilesharing.UserProfileData;
import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * Stores the profile of an account, replacing the one stored for the same login; the count is
 * the number of rows written.
 */
public class InsertUserProfileDataCommand extends DatabaseCommand<UserProfileData, UserProfileData, String> {

    public InsertUserProfileDataCommand(Context context, UserProfileData data) {
        super(context, UserProfileData.class, data);
    }

    @Override
    public AsyncDbHandler.CommonResponse<UserProfileData, String> request(Dao<UserProfileData, String> dao) throws SQLException {
        return new AsyncDbHandler.CommonResponse<>(getParams(), dao.createOrUpdate(getParams()).getNumLinesChanged());
    }
}
