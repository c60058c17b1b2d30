package com.youdao.mail.info;

import android.database.Cursor;

/**
 * Cursor implementation of a message page. Does not support 
 * set operation.
 * 
 *
 */
public class CursorMessagePage extends MessagePage {
	
	/**
	 * Column number in the cursor for page index.
	 */
	private static final int PAGE_INDEX = 1;
	
	/**
	 * Column number in the cursor for page. 
	 */
	private static final int PAGE_CONTENT = 2;
	
	/**
	 * Column number in the cursor for proxy boolean indicator.
	 */
	private static final int IS_PROXY = 3;
	
	/**
	 * Column number in the cursor for image boolean indicator.
	 */
	private static final int HAS_IMAGES = 4;
	
	/**
	 * Cursor to store the data.
	 */
	private Cursor cursor;
	
	/**
	 * Constructed with a cursor.
	 * 
	 * @param cursor cursor to get the data.
	 */
	public CursorMessagePage(Cursor cursor) {
		// Column 0 is not read. Page index, content, proxy and image flags must sit at positions 1
		// to 4.
		this.cursor = cursor;
	}
	
	@Override
	public String getMailContent() {
		return cursor.getString(PAGE_CONTENT);
	}

	@Override
	public int pageIndex() {
		return cursor.getInt(PAGE_INDEX);
	}

	/**
	 * The setters are empty, so the page is read-only.
	 */
	@Override
	public void setMailContent(String content) {
		
	}

	@Override
	public void setPageIndex(int index) {
		
	}

	@Override
	public void setProxy(boolean use) {
		
	}

	@Override
	public boolean useProxy() {
		// Any nonzero value counts as true. The images flag follows the same rule.
		return cursor.getInt(IS_PROXY) != 0;
	}

	@Override
	public boolean hasImages() {
		return cursor.getInt(HAS_IMAGES) != 0;
	}

	@Override
	public void setHasImages(boolean hasImage) {
	}

}
