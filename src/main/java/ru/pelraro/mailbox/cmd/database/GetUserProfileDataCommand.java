/*
 * Loads every UserProfileData row with a single query. No executor is chosen here, so the base
 * command's selection applies.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailapp.service.profilesharing.UserProfileData;
import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * Loads the stored profiles of all signed-in accounts.
 */
public class GetUserProfileDataCommand extends DatabaseCommand<Void, UserProfileData, String> {

    public GetUserProfileDataCommand(Context context) {
        super(context, UserProfileData.class, null);
    }

    @Override
    public AsyncDbHandler.CommonResponse<UserProfileData, String> request(Dao<UserProfileData, String> dao) throws SQLException {
        // With no rows stored, the response carries an empty list.
        return new AsyncDbHandler.CommonResponse<>(dao.queryForAll());
    }
}
