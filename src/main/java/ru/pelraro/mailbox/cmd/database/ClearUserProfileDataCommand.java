package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailapp.service.profilesharing.UserProfileData;
import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * Removes the stored profile of an account (on logout), so it is no longer shared.
 */
public class ClearUserProfileDataCommand extends DatabaseCommand<String, UserProfileData, String> {

    public ClearUserProfileDataCommand(Context context, String login) {
        super(context, UserProfileData.class, login);
    }

    @Override
    public AsyncDbHandler.CommonResponse<UserProfileData, String> request(Dao<UserProfileData, String> dao) throws SQLException {
        return new AsyncDbHandler.CommonResponse<>(dao.deleteById(getParams()));
    }
}
