/*
 * Builds the list screen's toolbar menu from the check state of the activity's items and routes
 * its clicks to bulk actions: check or uncheck all (with or without descendants), delete or move
 * checked items, export to a text file, paste, sort, share, settings and feedback. buildMenu must
 * run first, because it registers this object as the toolbar's click listener and assigns the
 * numeric ids that onMenuItemClick branches on. Bulk actions collect ids from activity.items and,
 * recursively, from queried children, confirm through a dialog where needed, apply the change
 * through ListItem and reload the activity's items. Export records the target id on the activity,
 * asks for storage permission if it is missing, and writes the file in a background task before
 * offering to open or email it.
 */
package com.velnora;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.feedback.FileExporter;
import app.feedback.StringUtils;
import app.feedback.Toasts;

import com.velnora.preferences.SettingsActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ListMenuController implements Toolbar.OnMenuItemClickListener {	
	/**
	 * Shared state is read and written through this activity: items, listId, currentItem and
	 * exportItemId.
	 */
	protected ListingItActivity activity;
	
	public ListMenuController(ListingItActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// The ids compared here are the ones buildMenu passes to Menu.add; id 100 is only added
		// when the list has no items.
		long id = item.getItemId();
		if (id == 100) {
			// check/uncheck all, no items present
			Toasts.showLongToastById(activity, R.string.no_items_to_check_or_uncheck);
		} else if (id == 103) {
			checkAll(false); // exclude children
		} else if (id == 104) {
			checkAll(true); // include children
		} else if (id == 101) {
			uncheckAll(false); // exclude children
		} else if (id == 102) {
			uncheckAll(true); // include children
		} else if (id == 105) {
			// 105 exports the list on screen, 107 passes -1, the id behind the "export main list"
			// entry.
			exportListWithPermission(activity.listId);
		} else if (id == 107) {
			exportListWithPermission(-1);
		} else if (id == 108) {
			// paste list
			Intent intent = new Intent(activity, AddMultipleActivity.class);
			// AddMultipleActivity receives the target list under the "id" extra.
			intent.putExtra("id", activity.listId);
			activity.startActivity(intent);
		} else if (id == 109) {
			// delete checked
			deleteChecked();
		} else if (id == 112) {
			activity.showSortOptions();
		} else if (id == 106) {
			activity.shareCurrentList();
		} else if (id == 110) {
			moveChecked();
		} else if (id == 113) {
			AnalyticsTracker.getInstance().track("Actie: Instellingen");
			final Intent intent = new Intent(activity, SettingsActivity.class);
			activity.startActivity(intent);
		} else if (id == 111) {
			AnalyticsTracker.getInstance().track("Actie: Feedback");
			final Intent feedbackIntent = new Intent(Intent.ACTION_SEND);
			feedbackIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
			feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, text(R.string.feedback_subject));
			feedbackIntent.putExtra(Intent.EXTRA_TEXT, text(R.string.feedback_body));
			// The message/rfc822 type limits the chooser to apps that handle email messages.
			feedbackIntent.setType("message/rfc822");
			activity.startActivity(Intent.createChooser(feedbackIntent, text(R.string.choose_email_client)));
		}
		// Every id, known or not, is reported as handled.
		return true;
	}
	/**
	 * ids holds checked top-level items followed by checked descendants; parentIds holds the
	 * parents of those descendants. Example: 3 checked items plus 4 checked sub-items give
	 * ids.size() 7 and childCount 4.
	 */
	protected void uncheckAll(boolean withChildren) {
		// uncheck all checked items
		// check that there are items that need to be unchecked
		int checkedCount = 0;
		final List<Long> ids = new ArrayList<Long>();
		final Set<Long> parentIds = new HashSet<Long>();
		for (ListItem item : activity.items) {
			if (item.checked) {
				ids.add(item.id);
				checkedCount++;
			}
			// Descendants are searched under any item with children, whether or not that item is
			// itself checked.
			if (withChildren && item.childCount > 0) {
				// we also need to uncheck the children of this item
				collectChecked(item, ids, parentIds);
			}
		}
		
		if (ids.size() == 0) {
			Toasts.showLongToastById(activity, R.string.no_items_to_uncheck);
		} else {
			AnalyticsTracker.getInstance().track("Actie: Alle vinkjes verwijderen", "Inclusief subitems", withChildren);
			// set up a dialog box
			final int childCount = ids.size() - checkedCount;
			final CharSequence msg;
			if (childCount == 0) {
				msg = StringUtils.format(activity, R.string.are_you_sure_uncheck_items, checkedCount);
			} else {
				msg = StringUtils.format(activity, R.string.are_you_sure_uncheck_including_sub_items, checkedCount, childCount);
			}
			// Only plain top-level changes of fewer than 10 items skip the dialog: 9 items apply
			// at once, 10 items or any sub-item ask first.
			if (ids.size() < 10 && childCount == 0) {
				// don't bother asking for confirmation
				uncheckItems(ids, childCount, parentIds, checkedCount);
			} else {
				// ask for confirmation
				final int checkedTotal = checkedCount;
				new AlertDialog.Builder(activity)
					.setMessage(msg)
					.setCancelable(true)
					.setNegativeButton(text(R.string.cancel), null)
					.setPositiveButton(text(R.string.uncheck), new DialogInterface.OnClickListener() {		
						@Override
						public void onClick(DialogInterface dialog, int which) {
							uncheckItems(ids, childCount, parentIds, checkedTotal);
						}
					})
					.show();
			}
		}
	}
	/**
	 * With no sub-items ids.size() equals checkedCount, so either toast reports the top-level
	 * count.
	 */
	private void uncheckItems(List<Long> ids, int childCount, Set<Long> parentIds, int checkedCount) {
		ListItem.uncheckItems(activity, ids, parentIds, activity.currentItem);
		activity.reloadItems();
		// notify the user about newly unchecked items
		if (childCount == 0) {
			Toasts.showLongFormattedText(activity, R.string.successfully_unchecked_items, ids.size());
		} else {
			Toasts.showLongFormattedText(activity, R.string.successfully_unchecked_items_and_sub_items, checkedCount, childCount); 
		}
	}
	/**
	 * Collects descendants that are not yet checked; used by checkAll.
	 */
	private void collectUnchecked(ListItem item, List<Long> ids, Set<Long> parentIds) {
		collectChildrenMatching(item, ids, parentIds, false);
	}
	/**
	 * Only top-level checked items are passed; their ids go as a long[] extra, and the result
	 * returns to the activity under request code 2.
	 */
	public void moveChecked() {
		final List<Long> ids = new ArrayList<>();
		for (ListItem item : activity.items) {
			if (item.checked) {
				ids.add(item.id);
			}
		}
		if (ids.isEmpty()) {
			Toasts.showLongToastById(activity, R.string.no_checked_items);
		} else {
			long[] idArray = new long[ids.size()];
			for (int i = 0; i < ids.size(); i++) {
				idArray[i] = ids.get(i);
			}
			Intent intent = new Intent(activity, SelectListItemActivity.class);
			intent.putExtra("itemIdsToMove", idArray);
			intent.putExtra("listid", activity.listId);
			intent.setAction("select_for_move_checked");
			activity.startActivityForResult(intent, 2);
			AnalyticsTracker.getInstance().track("Actie: Items verplaatsen");
		}
		
	}
	/**
	 * The activity's permission-result callback receives request code 1337.
	 */
	protected void requestWritePermission() {
		ActivityCompat.requestPermissions(activity,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
				1337);
				
	}
	/**
	 * The id is stored before asking for permission, because the permission result arrives later
	 * and must know what to export.
	 */
	private void exportListWithPermission(long id) {
		// store this somewhere, so that we know where to export after getting the permissions
		activity.exportItemId = id;
		
		if(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Display permission rationale dialog
				new PermissionRationaleDialog().show(activity.getFragmentManager(), "ask_write_permission_dialog");
			} else {
				// Just request the permissions
				requestWritePermission();
			}
		} else {
			// Do export!
			exportToTextFile(id);
		}
	}
	/**
	 * The task exports activity.exportItemId; the id parameter only sets the analytics flag, true
	 * for -1.
	 */
	protected void exportToTextFile(long id) {
		AnalyticsTracker.getInstance().track("Actie: Exporeren naar tekstbestand", "Hoofdlijst", id == -1);
		new ExportTask().execute(activity.exportItemId);
	}
	/**
	 * The loading dialog (id 3) is shown and removed on the UI thread, while the file is written
	 * off it in doInBackground.
	 */
	private class ExportTask extends AsyncTask<Long, Void, Void> {

		@Override
		protected Void doInBackground(Long... params) {
			exportListToFile(params[0]);
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			activity.showDialog(3);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Hide the loading dialog
			activity.removeDialog(3);
		}
	}
	/**
	 * Runs on the background thread; the file name is the sanitized list name plus
	 * "-yyyy-MM-dd_HH.mm.ss.txt".
	 */
	protected void exportListToFile(long listId) {
		// figure out a useful filename
		Calendar calendar = Calendar.getInstance();
		// this should return e.g. "2012-10-16_16.09.25"
		String dateStr = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss")
			.format(calendar.getTime());
		// what is the name of the list we're exporting?
		final ListItem item = ListItem.findById(listId);
		CharSequence text = ListTextFormatter.format(activity, item.id);
		String fileName = String.format(FileExporter.sanitizeFileName(item.toString())+"-%s.txt", dateStr);
		// write and open
		final File file = FileExporter.writeFile(activity, fileName, text.toString());
		// When writeFile returns null no dialog appears; otherwise the dialog is built through
		// runOnUiThread because this method is not on the UI thread.
		if (file != null) {
			activity.runOnUiThread(new Runnable() {
				
				public void trackExportAction(String action) {
					AnalyticsTracker.getInstance().track("Actie: Exporeren naar tekstbestand", "Actie na exporteren", action);
				}
				
				public void run() {
					new AlertDialog.Builder(activity)
					.setMessage(StringUtils.formatText(activity, R.string.wrote_list_to, item.toString(), file.toURI()))
					.setCancelable(true)
					.setPositiveButton(text(R.string.ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int id) {
									trackExportAction("Geen");
									dialog.cancel();
								}
							}).setNeutralButton(text(R.string.open_file), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								trackExportAction("Openen");
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								// getUriForFile needs the authority of a FileProvider declared by
								// the app, here the package name plus ".fileprovider"; the content
								// URI stops the file path from leaving the app.
								Uri uri = FileProvider.getUriForFile(activity,
										activity.getApplicationContext()
												.getPackageName() + ".fileprovider", file);
								// Without this grant the receiving app could not read the content
								// URI.
								intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								intent.setDataAndType(uri, "text/plain");
								activity.startActivity(intent);

							}
						}).setNegativeButton(text(R.string.email_file), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								trackExportAction("Emailen");
								Intent intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								// The subject is the list's name, looked up again by listId.
								intent.putExtra(Intent.EXTRA_SUBJECT, ListItem.findById(listId).toString());
								intent.putExtra(Intent.EXTRA_TEXT, text(R.string.email_file_instruction));

								Uri uri = FileProvider.getUriForFile(activity,
										activity.getApplicationContext()
												.getPackageName() + ".fileprovider", file);
								intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								intent.putExtra(Intent.EXTRA_STREAM, uri);

								activity.startActivity(Intent.createChooser(intent, text(R.string.email_via)));
							}
						}).show();
				}
			});
		}
	}
	/**
	 * Collects descendants that are checked; used by uncheckAll.
	 */
	private void collectChecked(ListItem item, List<Long> ids, Set<Long> parentIds) {
		collectChildrenMatching(item, ids, parentIds, true);
	}
	/**
	 * Depth-first: a child whose checked state equals matching adds its id, and its direct
	 * parent's id goes into the set, so siblings record one parent. Recursion also passes through
	 * non-matching children, so a checked grandchild under an unchecked child is still collected.
	 */
	private void collectChildrenMatching(ListItem item, List<Long> ids, Set<Long> parentIds, boolean matching) {
		for (ListItem child : ListItem.queryChildren(item)) {
			if (child.checked == matching) {
				ids.add(child.id);
				parentIds.add(item.id);
			}
			if (child.childCount > 0) {
				// there are children for this child. we need to add these too
				collectChildrenMatching(child, ids, parentIds, matching);
			}
		}
	}
	/**
	 * Unlike check and uncheck, deleting always asks first; only top-level checked items start the
	 * collection, and their descendants are added through collectDescendants.
	 */
	protected void deleteChecked() {
		// are there any checked items? get the number of children to perform a delete
		int checkedCount = 0;
		boolean anyChildren = false;
		final List<Long> ids = new ArrayList<Long>();
		for (ListItem item : activity.items) {
			if (item.checked) {
				checkedCount++;
				ids.add(item.id);
				if (item.childCount > 0) {
					anyChildren = true;
					// accumulate all the children here
					ListItem.collectDescendants(activity, item, ids);
				}
			}
		}
		if (checkedCount == 0) {
			Toasts.showLongToastById(activity, R.string.no_checked_items);
		} else {
			AnalyticsTracker.getInstance().track("Actie: Items verwijderen");
			// set up a dialog box
			final CharSequence msg;
			// Everything in ids beyond the top-level checked items is a descendant.
			int childCount = ids.size() - checkedCount;
			if (anyChildren) {
				msg = StringUtils.format(activity, R.string.are_you_sure_delete_checked_with_children, checkedCount, childCount);
			} else {
				msg = StringUtils.format(activity, R.string.are_you_sure_delete_checked_no_children, checkedCount);
			}
			new AlertDialog.Builder(activity)
					.setMessage(msg)
					.setCancelable(true)
					.setNegativeButton(text(R.string.cancel), null)
					.setPositiveButton(text(R.string.delete), new DialogInterface.OnClickListener() {		
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// count totals the values deleteItems returns; it feeds both the toast
							// and analytics.
							int count = 0;
							for (ListItem item : activity.items) {
								if (item.checked) {
									count += ListItem.deleteItems(ids, activity.currentItem);
								}
							}
							
							activity.reloadItems();
							
							Toasts.showShortFormattedText(activity, R.string.deleted_x_items, count); 
							AnalyticsTracker.getInstance().track("Actie: Items verwijderd", "Aantal", count);
						}
					})
					.show();
		}
	}
	/**
	 * Mirror of uncheckAll: unchecked top-level items first, then unchecked descendants, with the
	 * same 10-item, no-sub-item threshold for skipping the dialog.
	 */
	protected void checkAll(boolean withChildren) {
		// check all unchecked items
		// check that there are items that need to be checked
		final List<Long> ids = new ArrayList<Long>();
		final Set<Long> parentIds = new HashSet<Long>();
		int uncheckedCount = 0;
		for (ListItem item : activity.items) {
			if (!item.checked) {
				ids.add(item.id);
				uncheckedCount++;
			}
			if (withChildren && item.childCount > 0) {
				// we also need to check the children of this item
				collectUnchecked(item, ids, parentIds);
			}
		}
		if (ids.size() == 0) {
			Toasts.showLongToastById(activity, R.string.no_items_to_check);
		} else {
			AnalyticsTracker.getInstance().track("Actie: Alles aanvinken", "Inclusief subitems", withChildren);
			// set up a dialog box
			final int childCount = ids.size() - uncheckedCount;
			final CharSequence msg;
			if (childCount == 0) {
				msg = StringUtils.format(activity, R.string.are_you_sure_check_items, uncheckedCount);
			} else {
				msg = StringUtils.format(activity, R.string.are_you_sure_check_including_sub_items, uncheckedCount, childCount);
			}
			if (ids.size() < 10 && childCount == 0) {
				// don't bother asking for confirmation
				checkItems(ids, childCount, parentIds, uncheckedCount);
			} else {
				// ask for confirmation
				final int uncheckedTotal = uncheckedCount;
				new AlertDialog.Builder(activity)
					.setMessage(msg)
					.setCancelable(true)
					.setNegativeButton(text(R.string.cancel), null)
					.setPositiveButton(text(R.string.check), new DialogInterface.OnClickListener() {		
						@Override
						public void onClick(DialogInterface dialog, int which) {
							checkItems(ids, childCount, parentIds, uncheckedTotal);
						}
					})
					.show();
			}
		}
	}
	/**
	 * Uses short toasts where uncheckItems uses long ones.
	 */
	private void checkItems(List<Long> ids, int childCount, Set<Long> parentIds, int uncheckedCount) {
		ListItem.checkItems(activity, ids, parentIds, activity.currentItem);
		activity.reloadItems();
		// notify the user about newly checked items
		if (childCount == 0) {
			Toasts.showShortFormattedText(activity, R.string.successfully_checked_items, ids.size());
		} else {
			Toasts.showShortFormattedText(activity, R.string.successfully_checked_items_and_sub_items, uncheckedCount, childCount);
		}
	}
	/**
	 * Resolves a string resource through the activity.
	 */
	private String text(int id) {
		return activity.getString(id);
	}
	/**
	 * The scan leaves both allChecked and allUnchecked true for an empty list, which is why the
	 * empty case is tested first.
	 */
	public boolean buildMenu(Menu menu) {
		// first see what needs to be displayed.
		// if there are no items, add an item for operation on all items.
		// if all items are unchecked, add an item for check all.
		// if all items are checked, add an item for uncheck all.
		// if there is a mixed state, add items for both uncheck/check all.
		boolean allChecked = true;
		boolean allUnchecked = true;
		boolean anyChildren = false;
		for (ListItem item : activity.items) {
			if (item.checked) {
				allUnchecked = false;
			} else {
				allChecked = false;
			}
			if (item.childCount > 0) {
				anyChildren = true;
			}
		}
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		Menu toolbarMenu = toolbar.getMenu();
		// clear the menu and start over
		toolbarMenu.clear();
		toolbar.dismissPopupMenus();
		toolbar.setOnMenuItemClickListener(this);

		// clear title, logo, subtitle and navigation icon
		toolbar.setTitle(null);
		toolbar.setLogo(null);
		toolbar.setSubtitle(null);
		toolbar.setNavigationIcon(null);
		
		// With no items the entry (id 100) only explains that nothing can be checked.
		if (activity.items.size() == 0) {
			toolbarMenu.add(Menu.NONE, 100, Menu.NONE, text(R.string.check_or_uncheck_all))
					.setIcon(R.drawable.ic_check_all)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);			
		} else if (allUnchecked) {
			// Even with no top-level item checked, sub-items may be checked, so "uncheck all
			// sub-items" (102) is offered too.
			if (anyChildren) {
				SubMenu uncheckMenuGroup = toolbarMenu.addSubMenu(Menu.NONE, Menu.NONE, Menu.NONE, text(R.string.check_or_uncheck_all)).setIcon(R.drawable.ic_check_all);
				uncheckMenuGroup.add(Menu.NONE, 103, Menu.NONE, text(R.string.check_all_excluding_subitems));
				uncheckMenuGroup.add(Menu.NONE, 104, 1, text(R.string.check_all_including_subitems));
				uncheckMenuGroup.add(Menu.NONE, 102, 2, text(R.string.uncheck_all_subitems));
				uncheckMenuGroup.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			} else {
				toolbarMenu.add(Menu.NONE, 103, Menu.NONE, text(R.string.check_all_excluding_subitems))
						.setIcon(R.drawable.ic_check_all)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		} else if (allChecked) {
			// Likewise sub-items may be unchecked, so "check all sub-items" (104) is offered.
			if (anyChildren) {
				SubMenu uncheckMenuGroup = toolbarMenu.addSubMenu(Menu.NONE, Menu.NONE, Menu.NONE, text(R.string.check_or_uncheck_all)).setIcon(R.drawable.ic_check_all);
				uncheckMenuGroup.add(Menu.NONE, 101, 1, text(R.string.uncheck_all_excluding_subitems));
				uncheckMenuGroup.add(Menu.NONE, 102, 1, text(R.string.uncheck_all_including_subitems));
				uncheckMenuGroup.add(Menu.NONE, 104, 2, text(R.string.check_all_subitems));
				uncheckMenuGroup.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			} else {
				toolbarMenu.add(Menu.NONE, 101, Menu.NONE, text(R.string.uncheck_all))
						.setIcon(R.drawable.ic_check_all)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		} else {
			// Mixed state offers both directions; the including-sub-items variants appear only if
			// some item has children.
			SubMenu mixedGroup = toolbarMenu.addSubMenu(Menu.NONE, Menu.NONE, Menu.NONE, text(R.string.check_or_uncheck_all)).setIcon(R.drawable.ic_check_all);
			mixedGroup.add(Menu.NONE, 103, Menu.NONE, text(R.string.check_all_excluding_subitems));
			if (anyChildren) {
				mixedGroup.add(Menu.NONE, 104, 1, text(R.string.check_all_including_subitems));
			}
			mixedGroup.add(Menu.NONE, 101, 2, text(R.string.uncheck_all_excluding_subitems));
			if (anyChildren) {
				mixedGroup.add(Menu.NONE, 102, 3, text(R.string.uncheck_all_including_subitems));
			}
			mixedGroup.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		toolbarMenu.add(Menu.NONE, 110, 1, text(R.string.move_checked))
				.setIcon(R.drawable.ic_move_checked)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		toolbarMenu.add(Menu.NONE, 109, 2, text(R.string.delete_checked_items))
				.setIcon(R.drawable.ic_delete_svg)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// The label switches to the plain "share" text when the list is empty.
		toolbarMenu.add(Menu.NONE, 106, 3, activity.items.isEmpty() ? R.string.share : R.string.share_list)
				.setIcon(R.drawable.ic_share_svg)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		toolbarMenu.add(Menu.NONE, 112, 4, text(R.string.sort))
				.setIcon(R.drawable.ic_sort_svg)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		toolbarMenu.add(Menu.NONE, 108, 5, text(R.string.paste_list))
				.setIcon(R.drawable.ic_add_multiple)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		// The screen for list -1 gets a single export entry; any other list also gets the option
		// to export list -1 (id 107).
		if (activity.listId == -1) {
			toolbarMenu.add(Menu.NONE, 105, 6, text(R.string.export_to_text_file))
					.setIcon(R.drawable.ic_export)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		} else {
			SubMenu exportMenuGroup = toolbarMenu.addSubMenu(Menu.NONE, Menu.NONE, 6, text(R.string.export_to_text_file)).setIcon(R.drawable.ic_export);
			exportMenuGroup.add(Menu.NONE, 105, Menu.NONE, text(R.string.export_current_list));
			exportMenuGroup.add(Menu.NONE, 107, 1, text(R.string.export_main_list));
			exportMenuGroup.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}

		// Feedback and settings always sit in the overflow menu.
		toolbarMenu.add(Menu.NONE, 111, 7, text(R.string.feedback)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		toolbarMenu.add(Menu.NONE, 113, 8, text(R.string.settings)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		return true;
	}

	/**
	 * Reloads the list in its new order.
	 */
	public void onSortApplied() {
		activity.reloadItems();
	}

	/**
	 * Returns false for every item, so no item is claimed as handled here.
	 */
	public boolean unhandledMenuItem(MenuItem item) {
		return false;
	}
}
