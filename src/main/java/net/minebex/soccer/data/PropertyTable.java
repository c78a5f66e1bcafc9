/*
 * Keeps string key-value properties, scoped by user id, in an SQLite table with no unique key. set
 * is synchronized: it updates the row matching both user and key and inserts through a lazily
 * compiled statement only when none matched, so each user-key pair normally has one row. get
 * returns the value of the first matching row or a caller-supplied default, and remove deletes by
 * the same pair. The single instance registers with the DatabaseManager when the class loads.
 */
package net.minebex.soccer.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

import net.minebex.soccer.manager.DatabaseManager;
import net.minebex.soccer.util.Log;

/**
 * PropertyTable
 * 
 * data definition and access for storing key-value properties per user.
 */
public class PropertyTable extends AbstractTable {

	/**
	 * These codes are strings, so they can be passed directly to set as values.
	 */
	public static final String INTERNAL_AUTH = "1";

	public static final String FACEBOOK_AUTH = "2";

    public static final String GOOGLE_AUTH = "3";

    public static final String VIVA_AUTH = "4";

	public static String GLOBAL_PROPERTY = "global";

	public static String SIGNIN_NOT_YET_STATE = "1";

	public static String SIGNIN_ALREADY_STATE = "2";

	static final String NAME = "property";

	private static final String TAG = PropertyTable.class.getSimpleName();
	
	private static final String[] PROJECTION = new String[] { Fields.USER_ID,
			Fields.KEY, Fields.VALUE };

	/**
	 * Built before the static block, so addTable receives the constructed instance.
	 */
	private static final PropertyTable instance = new PropertyTable(DatabaseManager.getInstance());
	
	private final DatabaseManager databaseManager;
	
	private SQLiteStatement writeStatement;
	
	private final Object writeLock;
	
	/**
	 * PropertyTable.Fields
	 * 
	 * column definition of the property table
	 */
	static final class Fields implements BaseColumns {

		public static final String USER_ID = "userid";

		public static final String KEY = "key";

		public static final String VALUE = "value";

		private Fields() {
		}
	}
	
	static {
		DatabaseManager.getInstance().addTable(instance);
	}
	
	public static PropertyTable getInstance() {
		return instance;
	}
	
	private PropertyTable(DatabaseManager databaseManager) {
		this.databaseManager = databaseManager;
		this.writeStatement = null;
		this.writeLock = new Object();
	}

	public void create(SQLiteDatabase db) {
		String table = "CREATE TABLE " + NAME + " ("
				+ Fields.USER_ID + " TEXT,"
				+ Fields.KEY + " TEXT,"
				+ Fields.VALUE + " TEXT"
				+ ");";
		DatabaseManager.execSQL(db, table);
	}
	
	@Override
	public void migrate(SQLiteDatabase db, int ver) {
		super.migrate(db, ver);

		Log.d(TAG, "migrate script to version: " + ver);
	}

	public synchronized void set(String userId, String key, String value) {
		SQLiteDatabase db = this.databaseManager.getWritableDatabase();
		
		ContentValues initialValues = new ContentValues();
		
		initialValues.put(Fields.VALUE, value);
		
		// Matches on both user and key. When zero rows change, a new row is inserted below; set
		// is synchronized, so two callers cannot both see zero rows and both insert.
		int update = db.update(NAME, initialValues,
				String.format("%s = ? AND %s = ?", Fields.USER_ID, Fields.KEY), new String[] { userId, key });
		if (update == 0) {
			// writeLock guards the cached insert statement and its bindings.
			synchronized (this.writeLock) {
				if (this.writeStatement == null) {
					StringBuilder sb = new StringBuilder();
					// The table has no unique key, so REPLACE finds no conflict and this adds a
					// row.
					sb.append("INSERT OR REPLACE INTO ").append(NAME)
					  .append(" (")
					  .append(Fields.USER_ID.replaceAll("`", "")).append(", ")
					  .append(Fields.KEY.replaceAll("`", "")).append(", ")
					  .append(Fields.VALUE.replaceAll("`", "")).append(")")
					  .append(" VALUES (?, ?, ?);");
					this.writeStatement = db.compileStatement(sb.toString());
				}
				// bindString rejects null, so userId, key and value must be non-null when a new
				// pair is inserted, while the update path above can store a null value.
				this.writeStatement.bindString(1, userId);
				this.writeStatement.bindString(2, key);
				this.writeStatement.bindString(3, value);
				this.writeStatement.execute();
			}
		}
	}
	
	public String get(String userId, String key) {
		// Delegates with a null default, so a missing pair returns null.
		return get(userId, key, null);
	}
	
	/**
	 * Retrieving value based on a specific key.
	 *
	 * @param key
	 *            Key
	 */
	public String get(String userId, String key, String def) {		 
		SQLiteDatabase db = this.databaseManager.getReadableDatabase();
		Cursor cursor = db.query(NAME, 
								 PROJECTION, 
								 String.format("%s = ? AND %s = ?", Fields.USER_ID, Fields.KEY), 
								 new String[] { userId, key },
								 null, null, null, null);
		// Starts as the default, so the default is returned unchanged when no row matches; for
		// example, get(u, k, "0") with no row yields "0", while a matching row whose value is NULL
		// yields null.
		String rawValue = def;
		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();
			rawValue = cursor.getString(cursor.getColumnIndex(Fields.VALUE));
		}
		if (cursor != null) {
			cursor.close();
		}
		return rawValue;
	}

	public void remove(String userId, String key) {	
		SQLiteDatabase db = this.databaseManager.getWritableDatabase();
		// Deletes every row for the pair, including any duplicates.
		db.delete(NAME, 
				String.format("%s = ? AND %s = ?", Fields.USER_ID, Fields.KEY), 
				new String[] { userId, key });
	}
	
	@Override
	protected String getTableName() {
		return NAME;
	}

	@Override
	protected String[] getProjection() {
		return PROJECTION;
	}
}
