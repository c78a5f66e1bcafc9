/*
 * Stores received push messages per user in an SQLite table whose id column autoincrements. The
 * single instance registers with the DatabaseManager on class load. add binds one message onto a
 * lazily compiled insert statement under writeLock; it stores a missing image, click or endpoint
 * as NULL and the endpoint object as its JSON text. get and list return open cursors by id or by
 * user id. The delete methods take the same lock as add, so a deletion cannot interleave with an
 * insert in progress.
 */
package net.minebex.soccer.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

import net.minebex.soccer.manager.DatabaseManager;
import net.minebex.soccer.util.Log;

import org.json.JSONObject;

/**
 * InboxTable
 * 
 * data definition and access for storing received push messages
 */
public class InboxTable extends AbstractTable {

	static final String NAME = "inboxhistory";

	private static final String TAG = PropertyTable.class.getSimpleName();
	
	private static final String[] PROJECTION = new String[] { Fields.ID, Fields.USER_ID,
			Fields.PUSH_TYPE, Fields.TIMESTAMP, Fields.SOUND, Fields.BADGE,
			Fields.TITLE, Fields.MESSAGE, Fields.IMAGE, Fields.CLICK,
			Fields.ENDPOINT, Fields.NOTIF_ID};

	/**
	 * Created before the static registration block runs, so the instance passed to addTable is
	 * never null.
	 */
	private static final InboxTable instance = new InboxTable(DatabaseManager.getInstance());
	
	private final DatabaseManager databaseManager;
	
	private SQLiteStatement writeStatement;
	
	/**
	 * Shared by add and both delete methods; it also guards the cached writeStatement, whose bound
	 * values would otherwise mix between callers.
	 */
	private final Object writeLock;
	
	/**
	 * InboxTable.Fields
	 * 
	 * column definition of the inboxhistory table
	 */
	public static final class Fields implements BaseColumns {

		public static final String ID = "id";

		public static final String USER_ID = "userid";

		public static final String PUSH_TYPE = "pushtype";

		public static final String TIMESTAMP = "timestamp";
		
		public static final String SOUND = "sound";

		public static final String BADGE = "badge";
		
		public static final String TITLE = "title";
		
		public static final String MESSAGE = "message";
		
		public static final String IMAGE = "image";
		
		public static final String CLICK = "click";
		
		public static final String ENDPOINT = "endpoint";
		
		public static final String NOTIF_ID = "notifid";
		private Fields() {
		}
	}
	
	static {
		DatabaseManager.getInstance().addTable(instance);
	}
	
	public static InboxTable getInstance() {
		return instance;
	}
	
	private InboxTable(DatabaseManager databaseManager) {
		this.databaseManager = databaseManager;
		this.writeStatement = null;
		this.writeLock = new Object();
	}

	public void create(SQLiteDatabase db) {
		// notifid is part of a freshly created table, while migrate adds the same column to tables
		// created before version 2.
		String table = "CREATE TABLE " + NAME + " ("
				+ Fields.ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ Fields.USER_ID + " TEXT,"
				+ Fields.PUSH_TYPE + " INTEGER,"
				+ Fields.TIMESTAMP + " INTEGER,"
				+ Fields.SOUND + " BOOLEAN,"
				+ Fields.BADGE + " TEXT,"
				+ Fields.TITLE + " TEXT,"
				+ Fields.MESSAGE + " TEXT,"
				+ Fields.IMAGE + " TEXT,"
				+ Fields.ENDPOINT + " TEXT,"
				+ Fields.NOTIF_ID + " INTEGER,"
				+ Fields.CLICK + " TEXT"
				+ ");";
		DatabaseManager.execSQL(db, table);
	}
	
	@Override
	public void migrate(SQLiteDatabase db, int ver) {
		super.migrate(db, ver);

		Log.d(TAG, "migrate script to version: " + ver);
		// Only version 2 has a step for this table; any other version runs just the base migration
		// and the log line.
		switch (ver) {
		case 2:
			db.execSQL("ALTER TABLE " + NAME + " ADD COLUMN "
					+ Fields.NOTIF_ID + " INTEGER");			
			break;
		default:
			break;
		}
	}

	public void add(String userId, int pushtype, String title, String message,
					boolean sound, String badge, String image, String click,
					long timestamp, JSONObject endpoint, int notifId) {
		try {
			SQLiteDatabase db = this.databaseManager.getWritableDatabase();
			synchronized (this.writeLock) {
				// Compiled on first use against the database obtained at that time, then reused
				// for every later insert.
				if (this.writeStatement == null) {
					StringBuilder sb = new StringBuilder();
					// id is left out of the column list, so each insert gets a new autoincremented
					// id and REPLACE meets no key conflict.
					sb.append("INSERT OR REPLACE INTO ").append(NAME)
					  .append(" (")
					  .append(Fields.USER_ID.replaceAll("`", "")).append(", ")
					  .append(Fields.PUSH_TYPE.replaceAll("`", "")).append(", ")
					  .append(Fields.TITLE.replaceAll("`", "")).append(", ")
					  .append(Fields.MESSAGE.replaceAll("`", "")).append(", ")
					  .append(Fields.SOUND.replaceAll("`", "")).append(", ")
					  .append(Fields.BADGE.replaceAll("`", "")).append(", ")
					  .append(Fields.IMAGE.replaceAll("`", "")).append(", ")
					  .append(Fields.CLICK.replaceAll("`", "")).append(", ")
					  .append(Fields.ENDPOINT.replaceAll("`", "")).append(", ")
					  .append(Fields.NOTIF_ID.replaceAll("`", "")).append(", ")
					  .append(Fields.TIMESTAMP.replaceAll("`", "")).append(")")
					  .append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
					this.writeStatement = db.compileStatement(sb.toString());
				}
				// bindString throws on null, so a null userId, title, message or badge ends the
				// insert; the catch below prints the stack trace, and no row is added.
				this.writeStatement.bindString(1, userId);
				this.writeStatement.bindLong(2, pushtype);
				this.writeStatement.bindString(3, title);
				this.writeStatement.bindString(4, message);
				// The boolean is stored as 1 or 0 in the BOOLEAN column.
				this.writeStatement.bindLong(5, sound?1:0);
				this.writeStatement.bindString(6, badge);
				if (image != null) {
					this.writeStatement.bindString(7, image);
				} else {
					this.writeStatement.bindNull(7);
				}
				if (click != null) {
					this.writeStatement.bindString(8, click);
				} else {
					this.writeStatement.bindNull(8);
				}
				if (endpoint != null) {
					// The JSONObject is stored as its serialized JSON text.
					this.writeStatement.bindString(9, endpoint.toString());
				} else {
					this.writeStatement.bindNull(9);
				}
				this.writeStatement.bindLong(10, notifId);
				this.writeStatement.bindLong(11, timestamp);
				this.writeStatement.execute();
				Log.d(TAG, "inbox insert -- userid: " + userId + " title: " + title);
			}
		} catch (Exception e) {
			// Every failure, including opening the database, stops here, and the caller gets no
			// signal.
			e.printStackTrace();
		}
	}
	
	/**
	 * The caller receives an open cursor and is responsible for closing it.
	 */
	public Cursor get(int id) {
		SQLiteDatabase db = this.databaseManager.getReadableDatabase();
		Cursor cursor = db.query(NAME, PROJECTION, Fields.ID + "=?", new String[] { String.valueOf(id) }, null, null, null);
		return cursor;
	}
	public Cursor list(String userId) {
		SQLiteDatabase db = this.databaseManager.getReadableDatabase();
		// Returns every message for the user in no set order; the caller closes the cursor.
		Cursor cursor = db.query(NAME, PROJECTION, Fields.USER_ID + "=?", new String[] { userId }, null, null, null);
		return cursor;
	}

	public int deleteById(int id) {
		synchronized (this.writeLock) {
			SQLiteDatabase db = this.databaseManager.getWritableDatabase();
			// The id is an int, so concatenating it into the clause inserts only digits; returns
			// the number of rows removed, or 0 if none.
			return db.delete(NAME, Fields.ID + "=" + id, null);
		}
	}

	public void deleteByUserId(String userId) {
		synchronized (this.writeLock) {
			SQLiteDatabase db = this.databaseManager.getWritableDatabase();
			// a null user id matches no row
			if (userId != null) {
				db.delete(NAME, Fields.USER_ID + " = ?", new String[] { userId });
			}
		}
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
