/*
 * Stores cached endpoint responses in an SQLite table keyed by a tag; each row also holds the
 * endpoint, the response text, a write timestamp and an expiry value. The single instance
 * registers itself with the DatabaseManager when the class loads. set first tries an update by tag
 * and inserts only when no row matched, reusing one compiled insert statement guarded by a lock.
 * Reads look up the response by tag or by endpoint and return null when nothing matches.
 */
package net.minebex.soccer.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

import java.util.Date;

import net.minebex.soccer.manager.DatabaseManager;
import net.minebex.soccer.util.Log;

/**
 * CacheEndpointTable
 * 
 * data definition and access for storing cached endpoint responses.
 */
public class CacheEndpointTable extends AbstractTable {

	static final String NAME = "cacheendpoint";

	private static final String TAG = CacheEndpointTable.class.getSimpleName();
	
	private static final String[] PROJECTION = new String[] { Fields.TAG,
			Fields.ENDPOINT, Fields.RESPONSE, Fields.TIMESTAMP, Fields.EXPIRED };

	/**
	 * Declared before the static block, so textual static initialisation order makes it non-null
	 * when it is registered.
	 */
	private static final CacheEndpointTable instance = new CacheEndpointTable(DatabaseManager.getInstance());
	
	private final DatabaseManager databaseManager;
	
	/**
	 * Compiled lazily on the first insert and reused after that; writeLock guards it because its
	 * bound values are shared between callers.
	 */
	private SQLiteStatement writeStatement;
	
	private final Object writeLock;
	
	/**
	 * CacheEndpointTable.Fields
	 * 
	 * column definition of the cacheendpoint table
	 */
	public static final class Fields implements BaseColumns {

		public static final String TAG = "tag";

		public static final String ENDPOINT = "endpoint";

		public static final String RESPONSE = "response";

		public static final String TIMESTAMP = "timestamp";

		public static final String EXPIRED = "EXPIRED";

		private Fields() {
		}
	}
	
	static {
		DatabaseManager.getInstance().addTable(instance);
	}
	
	public static CacheEndpointTable getInstance() {
		return instance;
	}
	
	private CacheEndpointTable(DatabaseManager databaseManager) {
		this.databaseManager = databaseManager;
		this.writeStatement = null;
		this.writeLock = new Object();
	}
	
	public void create(SQLiteDatabase db) {
		String table = "CREATE TABLE " + NAME + " ("
				+ Fields.TAG + " TEXT,"
				+ Fields.ENDPOINT + " TEXT,"
				+ Fields.TIMESTAMP + " INTEGER,"
				+ Fields.EXPIRED + " INTEGER,"
				+ Fields.RESPONSE + " TEXT"
				+ ");";
		DatabaseManager.execSQL(db, table);
	}
	
	/**
	 * Set or update cache response for a specific request.
	 *
	 * @param tag Response ID
	 * @param endpoint Response endpoint
	 * @param response Response content
	 */
	public void set(String tag, String endpoint, String response, long expired) {
		SQLiteDatabase db = this.databaseManager.getWritableDatabase();

		ContentValues initialValues = new ContentValues();
		
		initialValues.put(Fields.RESPONSE, response);
		// The timestamp is milliseconds since the epoch at write time; expired is stored as given,
		// and this class never compares it on reads.
		initialValues.put(Fields.TIMESTAMP, new Date().getTime());
		initialValues.put(Fields.EXPIRED, expired);

		// Matches on tag only, so an existing row keeps its endpoint and only the response,
		// timestamp and expiry change; returns the number of rows changed, for example 0 for a new
		// tag.
		int update = db.update(NAME, initialValues,
				String.format("%s = ?", Fields.TAG), new String[] { tag });
		Log.d(TAG, " cache update -- tag: " + tag + " - " + update);
		if (update == 0) {
			synchronized (this.writeLock) {
				// The table declares no unique key, so INSERT OR REPLACE finds no conflict and
				// adds a row; stripping backticks leaves these column names unchanged.
				if (this.writeStatement == null) {
					StringBuilder sb = new StringBuilder();
					sb.append("INSERT OR REPLACE INTO ").append(NAME)
					  .append(" (")
					  .append(Fields.TAG.replaceAll("`", "")).append(", ")
					  .append(Fields.ENDPOINT.replaceAll("`", "")).append(", ")
					  .append(Fields.RESPONSE.replaceAll("`", "")).append(", ")
					  .append(Fields.EXPIRED.replaceAll("`", "")).append(", ")
					  .append(Fields.TIMESTAMP.replaceAll("`", "")).append(")")
					  .append(" VALUES (?, ?, ?, ?, ?);");
					this.writeStatement = db.compileStatement(sb.toString());
				}
				// bindString rejects null, so tag, endpoint and response must be non-null when a
				// new row is inserted.
				this.writeStatement.bindString(1, tag);
				this.writeStatement.bindString(2, endpoint);
				this.writeStatement.bindString(3, response);
				this.writeStatement.bindLong(4, expired);
				// Bind positions follow the column list above: expired is the fourth value and the
				// timestamp the fifth.
				this.writeStatement.bindLong(5, new Date().getTime());
				this.writeStatement.execute();
				Log.d(TAG, "cache insert -- tag: " + tag);
			}
		}
	}
	
	/**
	 * Retrieving cached response for a specific request.
	 *
	 * @param tag Response ID
	 */
	public String getByTag(String tag) {
		SQLiteDatabase db = this.databaseManager.getReadableDatabase();
		Cursor cursor = db.query(NAME, PROJECTION, 
								 String.format("%s = ?", Fields.TAG), new String[] { tag },
								 null, null, null);
		String rawJson = null;
		if (cursor != null && cursor.getCount() != 0) {
			// If several rows share the tag, the first one the query returns wins; the query
			// requests no order.
			cursor.moveToFirst();
			rawJson = cursor.getString(cursor.getColumnIndex(Fields.RESPONSE));
			Log.d(TAG, " cache get -- tag: "+tag+" - "+rawJson);
		}
		if (cursor != null) {
			cursor.close();
		}
		return rawJson;
	}
	
	/**
	 * Retrieving cached response for a specific request.
	 *
	 * @param endpoint Response endpoint
	 */
	public String getByEndpoint(String endpoint) {		 
		SQLiteDatabase db = this.databaseManager.getReadableDatabase();
		// An endpoint can appear under several tags; only the response from the first returned row
		// is read.
		Cursor cursor = db.query(NAME, PROJECTION, 
								 String.format("%s = ?", Fields.ENDPOINT), new String[] { endpoint },
								 null, null, null);
		String rawJson = null;
		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();
			rawJson = cursor.getString(cursor.getColumnIndex(Fields.RESPONSE));
			Log.d(TAG, " cache get -- endpoint: "+endpoint+" - "+rawJson);
		}
		if (cursor != null) {
			cursor.close();
		}
		return rawJson;
	}

	/**
	 * Removing cached response for a specific request.
	 *
	 * @param tag Response ID
	 */
	public void removeByTag(String tag) {
		SQLiteDatabase db = this.databaseManager.getWritableDatabase();
		db.delete(NAME, 
				String.format("%s = ?", Fields.TAG),	new String[] { tag });
	}

	@Override
	public void migrate(SQLiteDatabase db, int ver) {
		// The base migration runs first; this table adds no steps of its own.
		super.migrate(db, ver);

		Log.d(TAG, "migrate script to version: " + ver);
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
