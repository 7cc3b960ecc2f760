/*
 * Opens and migrates the SQLite store for list items, which is one table named listitem where
 * items nest through parent_id and each row caches counts of its children and checked children.
 * Each constructor call records itself in a static field so getInstance can reach the helper
 * without a context. getDatabase lazily opens one writable handle and reuses it. onUpgrade moves
 * any older schema to version 10 by testing the old version against ranges, so several steps can
 * run in one upgrade.
 */
package com.velnora;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ListItemDatabase extends SQLiteOpenHelper {

	// Laatst aangemaakte instantie.
	private static ListItemDatabase instance;

	// The application context, for code that works on the data without an activity.
	final Context context;

	/**
	 * Both the helper and the stored field use the application context, so no activity is held.
	 * Each new instance replaces the static one.
	 */
	public ListItemDatabase(Context context) {
		super(context.getApplicationContext(), "listitems.db", null, 10);
		this.context = context.getApplicationContext();
		instance = this;
	}

	/**
	 * Returns null until a ListItemDatabase has been constructed.
	 */
	static synchronized ListItemDatabase getInstance() {
		return instance;
	}

	private SQLiteDatabase database;

	/**
	 * Lists the same fourteen columns that onCreate defines, in a different order.
	 */
	public static String[] columnNames = new String[] { "_id", "name", "priority", "position", "sort_type", "show_drag_handles", "due_date", "is_checked",
			"sort_lists_first", "parent_id", "child_count", "checked_child_count", "created_at",
			"changed_at" };

	/**
	 * All statements share one transaction. If any execSQL throws, setTransactionSuccessful is
	 * skipped and endTransaction rolls back every statement already run.
	 */
	public void executeAll(SQLiteDatabase db, String... sqlStatements) {
		db.beginTransaction();
		try {
			for (String statement : sqlStatements) {
				db.execSQL(statement);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		if (database != null) {
			database.close();
			database = null;
		}
		super.finalize();
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// A fresh install gets the full version 10 schema here, so onUpgrade never runs for it.
		database.execSQL("create table listitem( _id integer primary key, name text not null, is_checked text not null, priority integer, position integer, sort_type integer, sort_lists_first integer default 0, show_drag_handles integer default 0, due_date datetime, parent_id integer, child_count integer default 0, checked_child_count integer default 0, created_at string, changed_at string);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Steps are independent range checks, not a switch. From version 1, priority is reset, the
		// table is rebuilt and the counts are filled. From version 5, there is no rebuild, but
		// show_drag_handles, sort_lists_first and both count columns are added before the counts
		// are filled.
		if (oldVersion == 1) {
			database.execSQL("update listitem set priority = 100");
		}
		// The table is rebuilt rather than altered. Only six columns are copied, so the other
		// columns of the old rows take their defaults or null.
		if (oldVersion <= 3) {
			database.beginTransaction();
			try {
				// Maakt een tijdelijke tabel met alle kolommen.
				database.execSQL("create table listitem( _id integer primary key, name text not null, is_checked text not null, priority integer, position integer, sort_type integer, sort_lists_first integer default 0, show_drag_handles integer default 0, due_date datetime, parent_id integer, child_count integer default 0, checked_child_count integer default 0, created_at string, changed_at string);"
						.replace("listitem", "listitemtemp"));
				// Verplaatst de gegevens naar de nieuwe lege tijdelijke tabel.
				database.execSQL("INSERT INTO listitemtemp (_id, name, priority, due_date, is_checked, parent_id) SELECT _id, name, priority, due_date, is_checked, parent_id from listitem");
				// Verwijder de originele tabel.
				database.execSQL("drop table listitem");
				// The rename runs inside the same transaction, so a failure in any step leaves the
				// original table in place.
				database.execSQL("ALTER TABLE listitemtemp RENAME TO listitem;");
				// Geeft created_at en changed_at een vaste beginwaarde.
				database.execSQL("update listitem set created_at = '1341049080659', changed_at = '1341049080659'");
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		}
		// A database rebuilt in the step above already has every column, so the steps below add
		// columns only to databases newer than version 3.
		if (oldVersion == 4) {
			database.beginTransaction();
			try {
				// Only version 4 gets these two columns here; a database at version 3 or older
				// already has them from the rebuild.
				database.execSQL("ALTER TABLE listitem ADD COLUMN position integer;");
				database.execSQL("ALTER TABLE listitem ADD COLUMN sort_type integer;");
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		}

		if (oldVersion > 3 && oldVersion < 7) {
			executeAll(database, "ALTER TABLE listitem ADD COLUMN show_drag_handles integer default 0;");
		}

		if (oldVersion > 3 && oldVersion < 9) {
			// Rows upgraded here get sort_lists_first 1, while tables built by onCreate default to
			// 0.
			executeAll(database, "ALTER TABLE listitem ADD COLUMN sort_lists_first integer default 1;");
		}

		if(oldVersion < 10) {
			if (oldVersion > 3) executeAll(database, "ALTER TABLE listitem ADD COLUMN child_count integer default 0;",
					"ALTER TABLE listitem ADD COLUMN checked_child_count integer default 0;");
			// Runs for every old version, including rebuilt tables, and recomputes both counts
			// from parent_id. A child counts as checked only when is_checked is the text '1'. For
			// example, a row with three children, one of them checked, gets 3 and 1.
			executeAll(database, "UPDATE listitem SET child_count = (SELECT COUNT(1) FROM listitem li2 WHERE li2.parent_id = listitem._id);",
					"UPDATE listitem SET checked_child_count = (SELECT COUNT(1) FROM listitem li2 WHERE li2.parent_id = listitem._id and li2.is_checked = '1');");
		}
	}

	/**
	 * The first call opens the writable database, and later calls return the same handle until
	 * finalize closes it.
	 */
	public SQLiteDatabase getDatabase() {
		if (database == null) {
			database = getWritableDatabase();
		}
		return database;
	}
}
