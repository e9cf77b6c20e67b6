package ru.pelraro.mailbox.cmd.database;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

/**
 * The conditions that select stored advertising content; they may look into other tables
 * through the DAOs the resolver gives.
 */
public interface AdsQuery {

    <T> void applyTo(DaoResolver resolver, Where<T, Integer> where) throws SQLException;

    interface DaoResolver {
        <T, ID> Dao<T, ID> getDao(Class<T> clazz);
    }
}
