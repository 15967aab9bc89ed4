/*
 * Opens the local SQLite file of FriendDb rows through ORMLite. The table is created on first
 * open; on a version change it is dropped and created again, so every cached row is lost. Callers
 * get either a DAO that throws checked SQLExceptions or one that rethrows them unchecked.
 */
package io.alrerel.Db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * ORMLite helper of the contacts cache: the table frienddb of FriendDb rows.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "alrerel.db";
    /**
     * Raising this value makes the next open call onUpgrade, which wipes the table.
     */
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, FriendDb.class);
        } catch (SQLException e) {
            // These callbacks cannot throw SQLException, so it is wrapped and opening the database
            // fails.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            TableUtils.dropTable(connectionSource, FriendDb.class, true);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        onCreate(database, connectionSource);
    }

    public Dao<FriendDb, Integer> getDao() throws SQLException {
        return getDao(FriendDb.class);
    }

    /**
     * Same table as getDao, but with SQLException rethrown as an unchecked exception.
     */
    public RuntimeExceptionDao<FriendDb, Integer> getFriendDao() {
        return getRuntimeExceptionDao(FriendDb.class);
    }
}
