/*
 * Presents several groups of rows as one list. A fixed number of header positions comes first, and
 * after them each group adds a title row plus its own rows: either a fixed count of button rows or
 * one row per row of its cursor. A list position is mapped by subtracting the header count and
 * then walking the groups in the order they were added, adding up each group's count until the
 * position falls inside one. Folder groups register an observer on their cursor so that cursor
 * changes notify this adapter. Title rows come back as String items and use a separator layout;
 * all other rows go to the subclass's getItemView.
 */
package com.youdao.mail;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.youdao.mail.info.CursorFolder;

import java.util.LinkedList;
import java.util.List;

/*
 * 一个支持多类数据列表的适配器
 */
public abstract class MultiGroupListBaseAdapter extends BaseAdapter {
	/**
	 * Groups in the order they were added; group positions start right after the header positions.
	 */
	private ListGroups items = new ListGroups();

	public LayoutInflater inflater;

	/**
	 * Positions 0 to headerItemNumber-1 are headers: their item is null and they are always
	 * enabled.
	 */
	private int headerItemNumber;

	public MultiGroupListBaseAdapter(Context context, int headerItemNumber) {
		this.headerItemNumber = headerItemNumber;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/*
	 * [非 Javadoc]
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		// Example: 2 headers, a folder group whose cursor has 3 rows (3+1) and a button group with
		// 1 button (1+1) give 2+4+2 = 8.
		return headerItemNumber + items.getCount();
	}

	/*
	 * [非 Javadoc]
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return isHeaderButton(position) ? null : items.getItem(position
				- headerItemNumber);
	}

	/*
	 * [非 Javadoc]
	 * 
	 * @see android.widget.Adapter#areAllItemsEnabled()
	 */
	@Override
	public boolean areAllItemsEnabled() {
		// Every group adds at least its title row, and isEnabled disables title rows, so all rows
		// count as enabled only when there are no groups.
		return items.getCount() <= 0;
	}

	/*
	 * [非 Javadoc]
	 * 
	 * @see android.widget.Adapter#isEnabled(int)
	 */
	@Override
	public boolean isEnabled(int position) {
		// Title rows are the rows whose item is a String, and they are disabled so they cannot be
		// clicked.
		return isHeaderButton(position) ? true : !items
				.isTitle(position-headerItemNumber);
	}

	/*
	 * [非 Javadoc]
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// Header ids come out negative: with 2 headers, positions 0 and 1 get ids -2 and -1.
		return isHeaderButton(position) ? position-headerItemNumber : items
				.getItemId(position - headerItemNumber);
	}

	/*
	 * [非 Javadoc]
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object item = getItem(position);
		View returnView = null;

		// Only a separator view is reused for a title, because getTitleView casts the view to
		// TextView; separator views are likewise never passed to getItemView.
		if (item != null && item instanceof String) {
			if (convertView == null || convertView.getId() == R.id.seperator) {
				returnView = convertView;
			} else {
				returnView = null; // 不复用这个view
			}
			returnView = getTitleView((String) item, returnView, parent);

		} else {
			returnView = convertView;
			if (convertView != null && convertView.getId() == R.id.seperator) {
				returnView = null; // 不复用这个view
			}

			returnView = getItemView(position, item, returnView, parent);
		}

		return returnView;
	}

	/**
	 * Inflates the separator layout when there is nothing to reuse; the root of that layout must
	 * be a TextView for the cast below.
	 */
	private View getTitleView(String title, View convertView, ViewGroup parent) {
		View returnView = convertView;

		if (returnView == null) {
			LayoutInflater inflater = this.inflater;
			returnView = inflater.inflate(R.layout.folder_list_seperator,parent, false);
		}
		TextView textView = (TextView) returnView;
		textView.setText(title);

		return returnView;
	}

	/**
	 * 获取某个具体项的View
	 */
	public abstract View getItemView(int position, Object item,
			View convertView, ViewGroup parent);

	private boolean isHeaderButton(int position) {
		return position >= 0 && position < headerItemNumber;
	}

	/**
	 * Creates a folder group with an empty CursorFolder, so until changeCursor supplies a cursor
	 * it shows only its title row.
	 */
	public void addGroup(String title) {
		items.addGroup(new ListGroup(title));
	}

	public void addGroup(CursorFolder folders, String title) {
		items.addGroup(new ListGroup(folders, title));
	}
	
	/**
	 * Creates a button group of normalButtonNum rows under the title; the items of its button rows
	 * are null.
	 */
	public void addGroup(int normalButtonNum, String aboveText) {
		items.addGroup(new ListGroup(normalButtonNum,aboveText));
	}

	public ListGroups getItems() {
		return items;
	}

	/**
	 * groupIndex counts groups in the order they were added; an index out of range or a button
	 * group is ignored without any error.
	 */
	public void changeCursor(final int groupIndex, Cursor cursor) {
		if (groupIndex >= 0 && groupIndex < items.getCount()) {
			if (items.getListGroup(groupIndex).type == ListGroup.GROUP_TYPE_FOLDER) {
				items.getListGroup(groupIndex).changeCursor(cursor);
			}
		}

	}
	
	/**
	 * Returns true only for a folder group that has a cursor whose requery succeeds.
	 */
	public boolean refresh(final int groupIndex) {
		if (groupIndex >= 0 && groupIndex < items.getCount()) {
			if (items.getListGroup(groupIndex).type == ListGroup.GROUP_TYPE_FOLDER) {
				return items.getListGroup(groupIndex).refresh();
			}
		}
		
		return false;
	}

	/**
	 * Drops every group; no notification is sent from here.
	 */
	public void clearAllGroups() {
		items.clear();
	}

	private class ListGroups {
		private List<ListGroup> groups = new LinkedList<ListGroup>();

		public ListGroups() {
		}

		public void addGroup(ListGroup group) {
			groups.add(group);
		}

		public int getCount() {
			int count = 0;
			for (ListGroup group : groups)
				count += group.getCount();

			return count;
		}

		/**
		 * Example: groups with counts 4 and 2 and position 5. The first group covers 0..3, so
		 * start becomes 4; the second covers 4..5, so the result is its item 1. A position past
		 * the end returns null.
		 */
		public Object getItem(int position) {
			int start = 0;
			Object retObj = null;

			for (ListGroup group : groups) {
				int last = start + group.getCount();
				if (position < last && position >= start) {
					retObj = group.getItem(position - start);
					break;
				}
				start = last;
			}

			return retObj;
		}

		/**
		 * Calls getItem, so for folder rows it also moves that folder's cursor.
		 */
		public boolean isTitle(int position) {
			return getItem(position) instanceof String;
		}

		public void clear() {
			groups.clear();
		}

		/**
		 * A position outside every group returns -1.
		 */
		public long getItemId(int position) {
			int start = 0;
			long retObj = -1;

			for (ListGroup group : groups) {
				int last = start + group.getCount();
				if (position < last && position >= start) {
					retObj = group.getItemId(position - start);
					break;
				}
				start = last;
			}

			return retObj;
		}

		public ListGroup getListGroup(int groupIndex) {
			return groups.get(groupIndex);
		}
	}

	/**
	 * type decides how the rows are counted and returned: a button group has a title plus
	 * buttonNumber empty rows, and a folder group has a title plus one row per cursor row.
	 */
	private class ListGroup {
		public static final int GROUP_TYPE_FOLDER = 0;
		public static final int GROUP_TYPE_BUTTON = 1;

		/**
		 * Folder groups replace this default with the CursorFolder passed in; button groups keep
		 * it unused.
		 */
		public CursorFolder folder = new CursorFolder();
		public int type;
		public String title;
		public int buttonNumber;
		
		/**
		 * Only the folder constructor creates the observer; in button groups it stays null.
		 */
		private DataSetObserver dataObserver;

		public ListGroup(int normalButtonNum, String aboveText) {
			buttonNumber = normalButtonNum;
			title = aboveText;
			type = GROUP_TYPE_BUTTON;
		}

		public ListGroup(CursorFolder folders, String title) {
			folder = folders;
			this.title = title;
			type = GROUP_TYPE_FOLDER;

			dataObserver = new DataSetObserver() {

				@Override
				public void onChanged() {
					MultiGroupListBaseAdapter.this.notifyDataSetChanged();
				}

				@Override
				public void onInvalidated() {
					MultiGroupListBaseAdapter.this.notifyDataSetInvalidated();
				}

			};

			// Registration waits when there is no cursor yet; changeCursor registers the observer
			// on a later cursor.
			if (folders != null && folders.getCursor() != null) {
				folders.getCursor().registerDataSetObserver(dataObserver);
			}
		}

		public ListGroup(String title) {
			this(new CursorFolder(), title);
		}

		/**
		 * The +1 is the title row: a cursor with 3 rows gives 4, and no cursor gives 1.
		 */
		public int getCount() {
			if (type == GROUP_TYPE_BUTTON) {
				return buttonNumber + 1;
			}

			return folder.getCursor() == null ? 1 : folder.getCursor()
					.getCount() + 1;
		}

		/**
		 * Position 0 is always the title. Folder rows return the one shared CursorFolder after
		 * moving its cursor, so the returned object reflects that row only until the cursor is
		 * moved again.
		 */
		public Object getItem(int position) {
			Object retObj = null;
			if (position == 0) {
				retObj = title;

			} else if (type == GROUP_TYPE_BUTTON) {
				;// 普通按钮没有内容

			} else {
				moveFolderCursorToPosition(position);
				retObj = folder;
			}

			return retObj;
		}

		/**
		 * Group position 1 is cursor row 0, because position 0 is taken by the title.
		 */
		private void moveFolderCursorToPosition(int position) {
			folder.getCursor().moveToPosition(position - 1);
		}

		/**
		 * Title rows and button rows use their position within the group as the id; folder rows
		 * use the id of the cursor row.
		 */
		public long getItemId(int position) {
			long retObj = position;
			if (type == GROUP_TYPE_FOLDER && position > 0) {
				moveFolderCursorToPosition(position);
				retObj = folder.getId();
			}

			return retObj;
		}

		/**
		 * Unregisters from the old cursor first so it stops notifying the adapter; a null new
		 * cursor makes the adapter send an invalidation instead of a change.
		 */
		public void changeCursor(Cursor cursor) {
			if (type == GROUP_TYPE_FOLDER) {
				Cursor oldCursor = folder.getCursor();
				if (oldCursor != null) {
					oldCursor.unregisterDataSetObserver(dataObserver);
				}

				folder.setCursor(cursor);

				if (cursor != null) {
					cursor.registerDataSetObserver(dataObserver);
					MultiGroupListBaseAdapter.this.notifyDataSetChanged();

				} else {
					MultiGroupListBaseAdapter.this.notifyDataSetInvalidated();
				}
			}
		}
		
		public boolean refresh() {
			if (type == GROUP_TYPE_FOLDER) {
				if (folder.getCursor() == null) {
					return false;
				}
				
				return folder.getCursor().requery();
				
			}
			
			return false;
		}
	}
}
