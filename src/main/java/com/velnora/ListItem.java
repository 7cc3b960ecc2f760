/*
 * Models one entry in a tree of lists stored in the SQLite table listitem, together with the
 * queries that read, insert, update, delete and recount its rows. Reads go through
 * buildSelectColumns and fromCursor. Writes that change which children a list has, or whether they
 * are checked, then recount the parent's stored child_count and checked_child_count through
 * updateChildCounts. The root list has id -1 and parent id -2, and the sort settings stored on a
 * parent decide the order in which queryChildren returns its children.
 */
package com.velnora;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import app.feedback.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

public class ListItem {
	
	public String name;
	/**
	 * Tree nesting level; the adapter indents a row 12 dp per level.
	 */
	public int depth;
	public boolean treeVisible;
	public boolean treeParent;
	public int sortType;
	public boolean sortListsFirst;
	/**
	 * The queries sort by priority ascending, so 50 (high) comes before 100 (normal), which comes
	 * before 150 (low).
	 */
	public int priority = 100;
	public int position;
	public long id;
	/**
	 * Defaults to -1, which is the root list's id.
	 */
	public long parentId=-1;
	public boolean checked;
	public long createdAt;
	public long changedAt;
	/**
	 * Copies of the stored counts as last read; refreshCounts recomputes them in the table but not
	 * in these fields.
	 */
	public int childCount;
	public int checkedChildCount;
	
	
	/**
	 * Reads the direct children of parent. Checked rows come after unchecked ones, because
	 * is_checked leads every ordering used here.
	 */
	public static List<ListItem>  queryChildren(ListItem parent) {
		SQLiteDatabase db = ListItemDatabase.getInstance().getDatabase();
		List<ListItem> items = new ArrayList<ListItem>();
		StringBuilder query = buildSelectColumns();
		String sortColumn;
		// sort type 2: manual order, 3: by name, 0 and 1: newest first, otherwise oldest first
		if (parent.sortType==2) {
			sortColumn = " order by "+"is_checked, "+"position";
		} else {
			// E.g. sortType 0 with sortListsFirst gives "order by is_checked, priority,
			// child_count> 0 desc , created_at desc": unchecked first, then by priority, then
			// items with children, then newest first.
			sortColumn = " order by "+"is_checked, "+"priority"+(parent.sortListsFirst ? ", child_count> 0 desc " : " ")+", "+(parent.sortType==3 ? "name COLLATE NOCASE" : ("created_at"+(parent.sortType==1 || parent.sortType==0 ? " desc":" asc")));
		}
		query.append(" from listitem where parent_id = "+parent.id+sortColumn);
		Cursor cursor = db.rawQuery(query.toString(), null);
		// moveToNext from before the first row lands on the first row; on an empty result the
		// cursor is already after the last row, so the loop never runs.
		cursor.moveToNext();

		while (!cursor.isAfterLast()) {
			ListItem item = fromCursor(cursor);
			items.add(item);
			cursor.moveToNext();
		}
		cursor.close();
		return items;
	}


	/**
	 * Produces "select a, b " from ListItemDatabase.columnNames; callers append a from clause to
	 * it.
	 */
	private static StringBuilder buildSelectColumns() {
		StringBuilder query = new StringBuilder("select ");
		for (String name : ListItemDatabase.columnNames) {
			query.append(name);
			query.append(", ");
		}
		// Drops the comma of the trailing ", " and keeps its space, so that "a, b, " becomes "a, b
		// ".
		query.deleteCharAt(query.length()-2);
		return query;
	}
	
	public void loadSortPreferences(Context context) {
		// Falls back to sort type 1 (newest first) and no lists-first ordering when these
		// preferences were never stored.
		sortType = PreferenceManager.getDefaultSharedPreferences(context).getInt("default_sort_type", 1);
		sortListsFirst= PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sort_lists_first", false);
	}

	/**
	 * Writes this item's editable fields to its row by id and stamps changed_at with the current
	 * time; created_at and both child counts are not written. When a parent is given, its counts
	 * are recounted afterwards.
	 */
	public void save(ListItem parent) {
		SQLiteDatabase db = ListItemDatabase.getInstance().getDatabase();
		ContentValues values = new ContentValues();
		values.put("changed_at", Calendar.getInstance().getTimeInMillis());
		values.put("is_checked", checked);
		values.put("name", name);
		values.put("parent_id", parentId);
		values.put("priority", priority);
		values.put("position", position);
		values.put("sort_type", sortType);
		values.put("sort_lists_first", sortListsFirst);
		db.update("listitem", values, "_id = ? ", new String[]{id+""});
		if (parent!=null) {
			parent.refreshCounts();
		}
	}

	public void refreshCounts() {
		updateChildCounts(id);
	}
	
	@Override
	public String toString() {
		// Names of 30 or more characters are cut to 28 characters, trimmed, and given "..."; a
		// 40-character name becomes at most 31. Newlines are turned into spaces after the cut.
		String listItemString = name.length()<30 ? name : name.substring(0,28).trim()+"...";
		return listItemString.replaceAll("\\n", " ");
	}

	/** Creates a new record in the database and returns the ListItem as
	 *  read back from it. Assigns the next free id unless the id is -1,
	 *  and refreshes the counts of the given parent. */
	public ListItem insert(ListItem parent) {
		SQLiteDatabase db = ListItemDatabase.getInstance().getDatabase();
		if (id!=-1) {
			id = nextId(db);
		}
		ContentValues values = new ContentValues();
		// A createdAt that is already positive is kept; zero or less means now.
		if (createdAt <= 0) { createdAt = Calendar.getInstance().getTimeInMillis(); }
		values.put("created_at", createdAt);
		values.put("changed_at", changedAt);
		values.put("priority", priority);
		values.put("position", position);
		values.put("sort_type", sortType);
		values.put("_id", id);
		values.put("name", name);
		values.put("is_checked", checked);
		values.put("sort_lists_first", sortListsFirst);
		values.put("child_count", childCount);
		values.put("checked_child_count", checkedChildCount);
		values.put("parent_id", parentId);
		// The new row is read back by the row id that insert returns, so the caller gets the
		// values as stored.
		long insertId = db.insert("listitem", null, values);
		Cursor cursor = db.rawQuery(buildSelectById(insertId), null);
		cursor.moveToFirst();
		ListItem listItem = fromCursor(cursor);
		cursor.close();
		if (parent!=null) parent.refreshCounts();
		return listItem;
	}

	private static String buildSelectById(long insertId) {
		return buildSelectColumns().append(" from listitem where _id = "+insertId).toString();
	}
	
	public boolean isManualSort() {
		return sortType==2;
	}
	
	/**
	 * Inserts the root list with id -1 and parent id -2, named from resources and sorted newest
	 * first. insert keeps the -1 because it only assigns an id when id is not -1.
	 */
	public static void createMainList(Context context) {
		ListItem listItem = new ListItem();
		listItem.name = context.getString(R.string.main_list);
		listItem.id = -1;
		listItem.parentId=-2;
		listItem.sortType=1;
		listItem.sortListsFirst=false;
		listItem.insert(null);
		// insert(null) recounts no parent, so the root's own counts are recomputed here.
		listItem.refreshCounts();
	}
	


	// priorities: 50 high, 100 normal, 150 low; cycles normal -> high -> low -> normal
	public void cyclePriority() {
		switch (priority) {
		case 100:
			priority=50;
			break;
		case 150:
			priority=100;
			break;
		case 50:
			priority=150;
			break;
		// Any value other than the three known priorities resets to normal.
		default: 
			priority=100;
		}
	}

	/**
	 * Returns one more than the largest stored _id, or 1 when no maximum can be read. E.g. ids 1,
	 * 4 and 7 give 8, and a table holding only the root (-1) gives 0.
	 */
	private long nextId(SQLiteDatabase db) {
		Long largestKey;
		Cursor cursor = db.rawQuery("select max(_id) as max_id from listitem", null);
		cursor.moveToFirst();
		// max() yields one row even on an empty table, and that row's value is then NULL.
		if(!cursor.isAfterLast()){
			String id = cursor.getString(cursor.getColumnIndex("max_id"));
			if (StringUtils.isEmpty(id)) {
				largestKey = null;
			} else {
				try {
					largestKey = Long.valueOf(id);
				}
				catch (NumberFormatException numberFormatException) {
					largestKey = null;
					// A non-numeric maximum is reported to analytics and falls back to an id of 1.
					AnalyticsTracker.getInstance().track("Fout: Failed to determine highest id.");
				}				
			}
		} else {
			largestKey = null;
		}
		cursor.close();
		if (largestKey!=null) {
			return largestKey+1;
		} else {
			return 1;
		}
	}
	
	
	
	/**
	 * Deletes all listed ids in a single statement and returns the number of rows removed.
	 * Descendants are not deleted here; collectDescendants can gather their ids. parent must not
	 * be null, because it is recounted afterwards.
	 */
	public static int deleteItems(List<Long> ids, ListItem parent) {
		String keyList = StringUtils.join(ids);
		SQLiteDatabase db = ListItemDatabase.getInstance().getDatabase();
		int deleteCount = db.delete("listitem", "_id in ("+keyList+")", null);
		parent.refreshCounts();
		return deleteCount; 
		}

	/**
	 * Correlated subquery that counts the checked children of the row being updated. It only works
	 * inside an UPDATE on listitem, where listitem._id names that row; the unqualified is_checked
	 * resolves to li2.
	 */
	private static final String CHILD_CHECKED_COUNT_SQL =
			"(select count(1) from listitem li2 where li2.parent_id = listitem._id"+" and  is_checked = 1)";
			

	/**
	 * Recomputes the direct and checked child counts of each given id inside one transaction, so
	 * the whole batch commits together. An id with no row updates nothing.
	 */
	public static void updateChildCounts(long ...ids) {
		SQLiteDatabase db = ListItemDatabase.getInstance().getDatabase();
		db.beginTransaction();
		for (int j = 0; j < ids.length; j++) {
			long id = ids[j];
			String query = "UPDATE listitem SET "+
			"child_count = (select count(1) from listitem li2 where li2.parent_id = listitem._id), checked_child_count = "
			+CHILD_CHECKED_COUNT_SQL+" WHERE _id = "+id;
			db.execSQL(query);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	
	/**
	 * Walks the tree depth first: each child's id is appended before its own descendants. It
	 * descends only where the stored childCount is positive, so a stale zero skips that subtree.
	 */
	protected static void collectDescendants(Context context, ListItem item, List<Long> ids) {
		List<ListItem> children = queryChildren(item);
		for (ListItem listItem : children) {
			ids.add(listItem.id);
			if (listItem.childCount>0) {
				collectDescendants(context, listItem, ids);
			}
		}
	}

	/**
	 * Builds an item from the cursor's current row, looking each column up by name. The cursor
	 * must be on a row; depth and the tree flags keep their defaults.
	 */
	private static ListItem fromCursor(Cursor cursor) {
		ListItem item = new ListItem();
		item.id = cursor.getLong(cursor.getColumnIndex("_id"));
		item.name = cursor.getString(cursor.getColumnIndex("name"));
		item.priority = cursor.getInt(cursor.getColumnIndex("priority"));
		item.position = cursor.getInt(cursor.getColumnIndex("position"));
		item.sortType = cursor.getInt(cursor.getColumnIndex("sort_type"));
		item.sortListsFirst = 1==cursor.getInt(cursor.getColumnIndex("sort_lists_first"));
		cursor.getString(cursor.getColumnIndex("due_date"));
		// is_checked is compared as the text "1", which matches the 1 or 0 that the update methods
		// write.
		item.checked= "1".equals(cursor.getString(cursor.getColumnIndex("is_checked")));
		item.parentId = cursor.getInt(cursor.getColumnIndex("parent_id"));
		// Timestamps are parsed from their text form; a NULL value makes Long.valueOf throw.
		item.createdAt = Long.valueOf(cursor.getString(cursor.getColumnIndex("created_at")));
		item.changedAt = Long.valueOf(cursor.getString(cursor.getColumnIndex("changed_at")));
		item.childCount = cursor.getInt(cursor.getColumnIndex("child_count"));
		item.checkedChildCount = cursor.getInt(cursor.getColumnIndex("checked_child_count"));
		return item;
	}

	public boolean isRoot() {
		// createMainList gives the root this id.
		return id == -1;
	}


	/**
	 * The id must exist: on an empty result the cursor has no current row for fromCursor to read.
	 */
	public static ListItem findById(long id) {
		SQLiteDatabase db = ListItemDatabase.getInstance().getDatabase();
		String query = buildSelectById(id);
		Cursor cursor = db.rawQuery(query, null);
		cursor.moveToFirst();
		ListItem item = fromCursor(cursor);
		cursor.close();
		return item;
	}

	public static void uncheckItems(Activity activity,
			List<Long> ids, Set<Long> parentIds, ListItem listItem) {
		applyChecked(activity, ids, listItem, parentIds, false);
	}
	
	public static void checkItems(final ListingItActivity activity,
			List<Long> ids, Set<Long> parentIds, ListItem listItem) {
		applyChecked(activity, ids, listItem, parentIds, true);
	}

	/**
	 * Sets is_checked and changed_at on all ids in one statement, recounts the checked children of
	 * each id in parentIds, then recounts listItem itself. When listItem's own in-memory flag
	 * differs from the new state and it isn't the root, its row is set to match and a toast
	 * follows after a delay on another thread.
	 */
	private static void applyChecked(final Activity activity, List<Long> ids,
			ListItem listItem, Set<Long> parentIds, final boolean checked) {
		SQLiteDatabase db = ListItemDatabase.getInstance().getDatabase();
		String query = "UPDATE listitem SET is_checked = "+(checked ? "1":"0")+", "
		+"changed_at = "+(System.currentTimeMillis())+" WHERE "
		+"_id in ("+StringUtils.join(ids)+")";
		db.execSQL(query);

		query = "UPDATE listitem SET "+
		"checked_child_count = "
		+CHILD_CHECKED_COUNT_SQL+" WHERE _id in ("+StringUtils.join(parentIds)+")";
		db.execSQL(query);

		// Also recomputes child_count, which the statement above leaves alone, and covers listItem
		// even when parentIds doesn't contain it.
		listItem.refreshCounts();

		if (listItem.checked!=checked && !listItem.isRoot()) {
			// Only the row is changed here; listItem.checked in memory keeps its old value.
			setCheckedById(listItem.id, checked);
			Thread toastTask = new Thread(new ToastDelayTask(activity, checked,listItem));
			toastTask.start();
		}
	}

	/**
	 * Changes only is_checked; unlike applyChecked, it leaves changed_at and all counts untouched.
	 */
	public static void setCheckedById(long id, boolean checked) {
		SQLiteDatabase db = ListItemDatabase.getInstance().getDatabase();
		String query = "UPDATE listitem SET is_checked = "+(checked ? "1":"0")
		+" WHERE _id  = "+id;
		db.execSQL(query);
	}
	
}
