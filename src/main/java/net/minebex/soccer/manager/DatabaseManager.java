package net.minebex.soccer.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.minebex.soccer.Application;
import net.minebex.soccer.data.CacheEndpointTable;
import net.minebex.soccer.data.DatabaseTable;
import net.minebex.soccer.data.InboxTable;
import net.minebex.soccer.data.PropertyTable;
import net.minebex.soccer.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's single SQLite database. Tables register themselves from their static initialisers;
 * the database is created or migrated for every registered table the first time it is opened,
 * and stays open for the life of the process.
 */
public class DatabaseManager extends SQLiteOpenHelper {

    private static final String TAG = DatabaseManager.class.getSimpleName();

    private static final String DATABASE_NAME = "soccer.db";

    /**
     * Version 2 added InboxTable's notification id column.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Built without touching any table class: the tables call getInstance from their own static
     * initialisers.
     */
    private static final DatabaseManager instance = new DatabaseManager(Application.getInstance());

    private final List<DatabaseTable> registeredTables;

    public static DatabaseManager getInstance() {
        return instance;
    }

    private DatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        registeredTables = new ArrayList<>();
    }

    public void addTable(DatabaseTable table) {
        synchronized (registeredTables) {
            registeredTables.add(table);
        }
    }

    private List<DatabaseTable> getTables() {
        synchronized (registeredTables) {
            return new ArrayList<>(registeredTables);
        }
    }

    /**
     * Loads every table class, so each has registered before the database is created.
     */
    private static void loadTables() {
        PropertyTable.getInstance();
        InboxTable.getInstance();
        CacheEndpointTable.getInstance();
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        loadTables();
        return super.getWritableDatabase();
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        loadTables();
        return super.getReadableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "create database version " + DATABASE_VERSION);
        for (DatabaseTable table : getTables()) {
            table.create(db);
        }
    }

    /**
     * Runs each table's migration once per version step, from oldVersion + 1 up to newVersion.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "upgrade database from " + oldVersion + " to " + newVersion);
        for (int version = oldVersion + 1; version <= newVersion; version++) {
            for (DatabaseTable table : getTables()) {
                table.migrate(db, version);
            }
        }
    }

    public static void execSQL(SQLiteDatabase db, String sql) {
        Log.d(TAG, sql);
        db.execSQL(sql);
    }
}
