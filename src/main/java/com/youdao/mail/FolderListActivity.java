package com.youdao.mail;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.mail.controller.MailController;
import com.youdao.mail.controller.MailEventsListener;
import com.youdao.mail.info.Account;
import com.youdao.mail.info.CursorFolder;
import com.youdao.mail.info.Folder;

import java.util.LinkedList;

/**
 * Lists the folders in two groups, the mail folders and the folders of the POP accounts, each with
 * its counts; a tap opens the folder's mails.
 */
public class FolderListActivity extends ListActivity {

	private static final int MAIL_FOLDERS_GROUP = 0;
	private static final int POP_FOLDERS_GROUP = 1;
	private static final int CREATE_POP_ACCOUNT_REQUEST = 1;

	private Account account;
	private FoldersAdapter adapter;
	private MailEventsListener listener;

	/**
	 * The groups whose cursors the queued list commands will deliver, in the order asked.
	 */
	private final LinkedList<Integer> pendingGroups = new LinkedList<Integer>();

	public static void listFolders(Activity context) {
		context.startActivity(new Intent(context, FolderListActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folder_list);
		account = Account.createAsDefault(this);
		adapter = new FoldersAdapter(this);
		adapter.addGroup(new CursorFolder(), getString(R.string.folder_title));
		adapter.addGroup(new CursorFolder(), getString(R.string.folder_title_agency));
		setListAdapter(adapter);

		listener = new MailEventsListener() {

			@Override
			public void foldersLoaded(Cursor folders) {
				Integer group = pendingGroups.poll();
				if (group != null) {
					adapter.changeCursor(group, folders);
				}
			}

			@Override
			public void foldersUpdated(Cursor folders) {
				listLocalFolders();
			}

			@Override
			public void folderUpdated(int folderId, int unreadNumber, int totalNumber) {
				refresh();
			}

			@Override
			public void folderNumberChanged(int folderId, int diffUnreadNumber, int diffTotalNumber) {
				refresh();
			}

			@Override
			public void commandExecuteFailed(Exception e) {
				MailController.notifyException(FolderListActivity.this, e);
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		MailController.getInstance(this).addListener(listener);
		listLocalFolders();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MailController.getInstance(this).removeListener(listener);
	}

	private void listLocalFolders() {
		MailController controller = MailController.getInstance(this);
		pendingGroups.add(MAIL_FOLDERS_GROUP);
		controller.listLocalFolders(account);
		pendingGroups.add(POP_FOLDERS_GROUP);
		controller.listLocalFoldersOfPopAccounts(account);
	}

	private void refresh() {
		adapter.refresh(MAIL_FOLDERS_GROUP);
		adapter.refresh(POP_FOLDERS_GROUP);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Object item = adapter.getItem(position);
		if (item instanceof Folder) {
			MessageListActivity.listMessagesFromMessageView(this, ((Folder) item).getId());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.folder_list_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			MailController.getInstance(this).loadFolders(account);
			MailController.getInstance(this).gotNewMailsOfPopAccount(account);
			return true;
		case R.id.agency:
			startActivityForResult(new Intent(this, CreateSyncPopAccountActivity.class), CREATE_POP_ACCOUNT_REQUEST);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CREATE_POP_ACCOUNT_REQUEST && resultCode == RESULT_OK) {
			// the new POP folder comes with the folders of the server
			MailController.getInstance(this).gotNewMailsOfPopAccount(account);
		}
	}

	private static class FoldersAdapter extends MultiGroupListBaseAdapter {

		public FoldersAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getItemView(int position, Object item, View convertView, ViewGroup parent) {
			View view = convertView != null ? convertView : inflater.inflate(R.layout.folder_list_item, parent, false);
			Folder folder = (Folder) item;
			((TextView) view.findViewById(R.id.folder_item_title)).setText(folder.getName());
			((TextView) view.findViewById(R.id.folder_item_counter)).setText(folder.numberOfUnread() + "/" + folder.totalNumber());
			return view;
		}
	}
}
