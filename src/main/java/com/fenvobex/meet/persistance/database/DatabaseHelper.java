/*
 * Gives the app one process-wide ORMLite SQLite helper whose table configs come from the raw file
 * that DatabaseConfigGenerator writes. getInstance builds it lazily from the database name and
 * version resources, and the constructor opens a writable database at once, so onCreate or
 * onUpgrade runs during the first getInstance call. onCreate makes a table for each MODELS class.
 * onUpgrade drops Meet under a stored-version check and then reruns onCreate. insertBulk and
 * getRuntimeExceptionDao give callers typed DAO access.
 */
package com.fenvobex.meet.persistance.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.fenvobex.meet.R;
import com.fenvobex.meet.config.Milestone;
import com.fenvobex.meet.model.Meet;
import com.fenvobex.meet.persistance.binary.Preferences;
import com.fenvobex.meet.util.TrLog;

import java.util.List;
import java.util.concurrent.Callable;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Set by the first getInstance call and then returned to every later caller.
     */
    private static DatabaseHelper mInstance;

    private Context mApplicationContext;

    private DatabaseHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion) {
        super(context, databaseName, factory, databaseVersion, R.raw.ormlite_config);
        mApplicationContext = context;
        // Opening the writable database here makes SQLiteOpenHelper run onCreate or onUpgrade now,
        // not at first DAO use.
        getWritableDatabase();
    }

    public static DatabaseHelper getInstance(Context context) {
        if (mInstance == null) {
            String databaseName = context.getResources().getString(R.string.database_name);
            int databaseVersion = context.getResources().getInteger(R.integer.database_version);
            // The helper keeps the application context, not the caller's context, so a short-lived
            // caller such as an activity is not held for the life of the process.
            mInstance = new DatabaseHelper(context.getApplicationContext(), databaseName, null, databaseVersion);
        }
        return mInstance;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Cloning always throws, so no second helper can be made by copying the instance.
        throw new CloneNotSupportedException();
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> modelClass : DatabaseConfigGenerator.MODELS) {
                TableUtils.createTableIfNotExists(connectionSource, modelClass);
            }
        } catch (SQLException e) {
            // Both exception types abort table creation by rethrowing unchecked; only Android's
            // SQLException is logged first.
            TrLog.e(DatabaseHelper.class.getName(), "Can't create database!", e);
            throw new RuntimeException(e);
        } catch (java.sql.SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Depends on the stored last start version, not on oldVersion or newVersion. Only the Meet
        // table is dropped before onCreate runs, which creates the tables that do not exist.
        if (Preferences.getInstance(mApplicationContext).getLastStartVersion() < Milestone.PITAYA) {
            database.execSQL("DROP TABLE IF EXISTS " + Meet.class.getSimpleName());
            onCreate(database, connectionSource);
        }
    }

    /**
     * callBatchTasks runs the whole loop as one ORMLite batch, and createOrUpdate inserts or
     * updates each object by its id. Any exception is printed and not rethrown, so the method
     * returns normally even when some objects were not written.
     */
    public <T> void insertBulk(Class<T> clazz, final List<T> objects) {
        final RuntimeExceptionDao<T, Long> dao = getRuntimeExceptionDao(clazz);
        try {
            dao.callBatchTasks(new Callable<Void>() {

                @Override
                public Void call() throws Exception {
                    for (T o : objects) {
                        dao.createOrUpdate(o);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public <D extends RuntimeExceptionDao<T, ?>, T> D getRuntimeExceptionDao(Class<T> ormLiteType) {
        return super.getRuntimeExceptionDao(ormLiteType);
    }
}
