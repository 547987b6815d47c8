/*
 * Creates and opens the app's SQLite database through ORMLite and gives out one DAO for each
 * stored type. The first time a device opens the database, onCreate makes the tables for Event,
 * Alarms and Message. After that, callers such as MainActivity get their DAOs from the getters.
 */
package hk.zendeto.infoday.hkustinfoday;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's database: the events, the bookmarks' reminder times and the messages from the server.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "infoday.db";
    /**
     * Raising this makes the open helper call onUpgrade, which currently changes no table.
     */
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Event.class);
            TableUtils.createTable(connectionSource, Alarms.class);
            TableUtils.createTable(connectionSource, Message.class);
        } catch (SQLException e) {
            // Rethrown unchecked because onCreate cannot throw SQLException, so the open that
            // triggered it fails.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // There is only the first version so far.
    }

    public Dao<Event, Integer> getEventDao() throws SQLException {
        return getDao(Event.class);
    }

    public Dao<Alarms, Void> getTimeDao() throws SQLException {
        return getDao(Alarms.class);
    }

    /**
     * Keyed Void because Message declares no id field, so its rows are created, counted and listed
     * but not found by id.
     */
    public Dao<Message, Void> getMessageDao() throws SQLException {
        return getDao(Message.class);
    }
}
