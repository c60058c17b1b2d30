package com.youdao.mail.info;

import android.database.Cursor;

/**
 * Folder implementation from a cursor.
 * 
 *
 */
public class CursorFolder extends Folder {
	
	/**
	 * Folder id column position in the cursor.
	 */
	private static final int FOLDER_ID = 0;
	
	/**
	 * Folder name column position in the cursor.
	 */
	private static final int FOLDER_NAME = 1;
	
	/**
	 * Unread number column position in the cursor.
	 */
	private static final int UNREAD_NUMBER = 2;
	
	/**
	 * Total number column position in the cursor.
	 */
	private static final int TOTAL_NUMBER = 3;
	
	/**
	 * Cursor contains the data.
	 */
	private Cursor cursor;
	
	/**
	 * Constructed with cursor.
	 * 
	 * @param cursor cursor to store the data.
	 */
	public CursorFolder(Cursor cursor) {
		// The cursor must be positioned on a row before any getter is called.
		setCursor(cursor);
	}
	
	/**
	 * Leaves the cursor null, so setCursor must be called before any getter.
	 */
	public CursorFolder() {
		
	}
	
	/**
	 * Set the cursor of this folder.
	 * 
	 * @param cursor cursor to set.
	 */
	public void setCursor(Cursor cursor) {
		this.cursor = cursor;
	}
	
	public Cursor getCursor() {
		return cursor;
	}
	
	@Override
	public int getId() {
		return cursor.getInt(FOLDER_ID);
	}

	@Override
	public String getName() {
		return cursor.getString(FOLDER_NAME);
	}

	@Override
	public int numberOfUnread() {
		// A NULL unread column reads as 0, so the result does not depend on how the cursor
		// converts nulls.
		return cursor.isNull(UNREAD_NUMBER) ? 0 : cursor.getInt(UNREAD_NUMBER);
	}

	@Override
	public int totalNumber() {
		return cursor.getInt(TOTAL_NUMBER);
	}

	/**
	 * The setters are empty, because the folder is read only from the cursor.
	 */
	@Override
	public void setId(int id) {
	}

	@Override
	public void setName(String name) {
		
	}

	@Override
	public void setTotalNumber(int number) {
		
	}

	@Override
	public void setUnreadNumber(int number) {
		
	}

}
