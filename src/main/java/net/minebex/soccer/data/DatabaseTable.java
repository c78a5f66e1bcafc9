package net.minebex.soccer.data;

import android.database.sqlite.SQLiteDatabase;

/**
 * DatabaseTable
 *
 * methods that must be implemented in database table class.
 */
public interface DatabaseTable {

	void create(SQLiteDatabase db);

	/**
	 * ver is the schema version being migrated to, one step at a time.
	 */
	void migrate(SQLiteDatabase db, int ver);

	void clear();
}
