package com.youdao.mail;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.youdao.mail.controller.FileManager;
import com.youdao.mail.info.FileInfo;

import java.util.List;

/**
 * The downloaded files, over FileManager: a header row for each day, the newest first, and a row
 * for each file. A tap opens the file; a long press offers to open or delete it.
 */
public class AttachManagerActivity extends ListActivity {

	private static final int FILE_ITEM = 0;
	private static final int OPEN_MENU = 1;
	private static final int DELETE_MENU = 2;

	private List<FileInfo> files;

	public static void manageAttachments(Activity context) {
		context.startActivity(new Intent(context, AttachManagerActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.attach_manager_layout);
		registerForContextMenu(getListView());
	}

	@Override
	protected void onResume() {
		super.onResume();
		listFiles();
	}

	private void listFiles() {
		files = FileManager.GetInstance().GetFileList();
		setListAdapter(new FilesAdapter());
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		FileInfo file = files.get(position);
		if (file.getItemType() == FILE_ITEM) {
			FileManager.GetInstance().OpenFile(file, this);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (files.get(((AdapterContextMenuInfo) menuInfo).position).getItemType() == FILE_ITEM) {
			menu.add(0, OPEN_MENU, 0, R.string.attach_context_menu_open);
			menu.add(0, DELETE_MENU, 0, R.string.attach_context_menu_delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		FileInfo file = files.get(((AdapterContextMenuInfo) item.getMenuInfo()).position);
		if (item.getItemId() == OPEN_MENU) {
			FileManager.GetInstance().OpenFile(file, this);
		} else {
			boolean deleted = FileManager.GetInstance().DeleteFile(file);
			Toast.makeText(this, deleted ? R.string.attach_del_success : R.string.attach_del_failed, Toast.LENGTH_SHORT).show();
			listFiles();
		}
		return true;
	}

	/**
	 * A day header shows the day, a file its name.
	 */
	private class FilesAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return files.size();
		}

		@Override
		public Object getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return files.get(position).getItemType();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FileInfo file = files.get(position);
			boolean isFile = file.getItemType() == FILE_ITEM;
			TextView view = (TextView) (convertView != null ? convertView : getLayoutInflater().inflate(
					isFile ? R.layout.attach_manager_list_item : R.layout.folder_list_seperator, parent, false));
			view.setText(isFile ? file.getFileName() : file.getDownDate().format("%Y-%m-%d"));
			return view;
		}
	}
}
