package com.youdao.mail.info;

import android.database.Cursor;

/**
 * Attachment data structure from cursor.
 * 
 *
 */
public class CursorAttachment extends Attachment {

	/**
	 * Mail id column position.
	 */
	private static final int MAIL_ID = 0;
	
	/**
	 * Attachment id column position.
	 */
	private static final int ATTACH_ID = 1;
	
	/**
	 * Name column position.
	 */
	private static final int NAME = 2;
	
	/**
	 * File path column position.
	 */
	private static final int FILE_PATH = 3;
	
	/**
	 * Size column position.
	 */
	private static final int SIZE = 4;
	
	/**
	 * Boolean to indicate if support preview.
	 */
	private static final int PREVIEW = 5;
	
	/**
	 * Token column position.
	 */
	private static final int TOKEN = 6;
	
	/**
	 * Data column position.
	 */
	private static final int DATA = 7;
	
	/**
	 * Cursor to get the data.
	 */
	private Cursor cursor;
	
	/**
	 * Constructed with a cursor.
	 * 
	 * @param cursor  cursor to get the data.
	 */
	public CursorAttachment(Cursor cursor) {
		// No values are copied. Every getter reads the cursor's current row, so results change
		// whenever the cursor moves. The column positions above must match the query's column
		// order.
		this.cursor = cursor;
	}
	
	/**
	 * All setters are empty. The data comes only from the cursor row, and values passed here are
	 * dropped.
	 */
	@Override
	public void setToken(String token) {
		
	}

	@Override
	public void setSupportPreview(boolean supportPreview) {
		
	}

	@Override
	public void setSize(int size) {
		
	}

	@Override
	public void setName(String name) {
		
	}

	@Override
	public void setLocalPath(String path) {
		
	}

	@Override
	public void setId(int attachmentId) {
		
	}

	@Override
	public void setMailId(String mailId) {
		
	}

	@Override
	public void setData(byte[] data) {
		
	}

	@Override
	public String getToken() {
		return cursor.getString(TOKEN);
	}

	@Override
	public boolean supportPreview() {
		// Any positive value counts as supporting preview. Zero or a negative value reads as
		// false.
		return cursor.getInt(PREVIEW) > 0;
	}

	@Override
	public int getSize() {
		return cursor.getInt(SIZE);
	}

	@Override
	public String getName() {
		return cursor.getString(NAME);
	}

	@Override
	public String getLocalPath() {
		return cursor.getString(FILE_PATH);
	}

	@Override
	public int getId() {
		return cursor.getInt(ATTACH_ID);
	}

	@Override
	public String getMailId() {
		return cursor.getString(MAIL_ID);
	}

	@Override
	public byte[] getData() {
		return cursor.getBlob(DATA);
	}

}
