package net.minebex.soccer.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.minebex.soccer.manager.DatabaseManager;

/**
 * Base of the app's tables: each subclass names its table and columns and creates it; listing
 * and clearing all rows work the same for every table.
 */
public abstract class AbstractTable implements DatabaseTable {

    protected abstract String getTableName();

    protected abstract String[] getProjection();

    /**
     * Subclasses call this first and then add their own steps for the version. No table-wide
     * step exists for any version yet.
     */
    @Override
    public void migrate(SQLiteDatabase db, int ver) {
    }

    /**
     * Every row with the columns of getProjection, in storage order. The caller closes the cursor.
     */
    public Cursor list() {
        SQLiteDatabase db = DatabaseManager.getInstance().getReadableDatabase();
        return db.query(getTableName(), getProjection(), null, null, null, null, null);
    }

    /**
     * Deletes every row of the table.
     */
    @Override
    public void clear() {
        SQLiteDatabase db = DatabaseManager.getInstance().getWritableDatabase();
        db.delete(getTableName(), null, null);
    }
}
