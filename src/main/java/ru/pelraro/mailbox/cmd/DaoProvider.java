/*
 * Abstracts how an ORMLite Dao is obtained for a given entity class.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

public interface DaoProvider {

    <T, ID> Dao<T, ID> provideDao(Context context, Class<T> clazz);
}
